package bus.endpoints2

import java.nio.file.{Files, Paths}

import bus.TestSupport._
import org.junit.Assert._
import org.junit.{AfterClass, BeforeClass, Test}
import play.api.libs.json._
import play.api.test.Helpers._

import scala.util.Try

/**
 * A TFS project (Bug) synced with a Polarion project (task), Polarion the main resource type.
 */
class TfsSyncTest {
  import TfsSyncTest._

  @Test def endpointCheckHeadersAndDetail(): Unit = {
    // This configuration is inactive and holds only the TFS endpoint, so the check below starts no
    // sync.
    val id = (contentAsJson(send(POST, "/configurations", configuration("tfs check", Seq(tfs), Nil, Nil) + ("active" -> JsBoolean(false)))) \ "id").as[String]
    // check PUTs the endpoint to the test route and collects every fieldName at any depth of the
    // answer, so an empty result means no complaints.
    def check(ep: JsObject) = contentAsJson(send(PUT, s"/configurations/$id/test/tfsws:tfsT1:${(ep \ "projectName").as[String]}",
      configuration("tfs check", Seq(ep), Nil, Nil) ++ Json.obj("id" -> id, "active" -> false))) \\ "fieldName"
    // Both a wrong password and an unknown project are reported against the url field.
    assertEquals(Seq(JsString("url")), check(tfs + ("password" -> JsString("wrong"))))
    assertEquals(Seq(JsString("url")), check(tfs + ("projectName" -> JsString("NoSuch"))))
    assertEquals(Nil, check(tfs))
    assertEquals(Seq("Bug"), (contentAsJson(get(s"/configurations/$id/endpoints/$tfsUri/resourceTypeHeaders")) \\ "name").map(_.as[String]))
    val detail = contentAsJson(get(s"/configurations/$id/endpoints/$tfsUri/resourceTypeDetail/Bug")).as[Seq[JsObject]]
    def dataType(name: String) = detail.find(d => (d \ "name").as[String] == name).map(d => (d \ "dataType").as[String])
    // The TFS fields' data types: History reads as Comments, and links as Links.
    assertEquals(Seq(Some("String"), Some("Text"), Some("Number"), Some("Enum"), Some("Comments"), Some("Links")),
      Seq("System.Title", "System.Description", "Microsoft.VSTS.Common.Priority", "System.State", "System.History", "links").map(dataType))
  }

  @Test def newBugReachesPolarion(): Unit = {
    val bug = polarionBug("Crash on start")
    assertEquals("<p>It crashes.</p>", (bug \ "description" \ "content").as[String])
    assertEquals(2.0, (bug \ "customFields" \ "storyPoints").as[Double], 0)
    // Polarion shows the norm value, so the TFS state must have passed through the status enum
    // pairs.
    assertEquals("open", (bug \ "status").as[String])
    val comment = (bug \ "comments")(0)
    assertEquals(("Found", "on the test machine"), ((comment \ "title").as[String], (comment \ "text" \ "content").as[String]))
    // These values come from the attachment added to the first TFS item in start.
    assertEquals(Seq("log.txt", "SGVsbG8K"), Seq("fileName", "content").map(k => ((bug \ "attachments")(0) \ k).as[String]))
    val second = (polarionBug("Second bug") \ "id").as[String]
    // The link shows up only after the second item has a Polarion id, and its uri must end with
    // that id.
    assertTrue(eventually(30)(Try((polarionBug("Crash on start") \ "links").as[Seq[JsObject]].exists(l =>
      (l \ "role").as[String] == "relates_to" && (l \ "uri").as[String].endsWith(second))).getOrElse(false)))
  }

  @Test def polarionEditWrittenBackToTfs(): Unit = {
    val id = (polarionBug("Second bug") \ "id").as[String]
    // edit only once the first sync has written its links and hyperlinks: the file is not locked against the bus
    assertTrue(eventually(40)(Try(items.size == 2 && items.forall(w => Seq("links", "hyperlinks").forall(k => (w \ k).as[Seq[JsValue]].nonEmpty))).getOrElse(false)))
    editPolarion(8401) { s =>
      // Only the Polarion copy of "Second bug" changes, with a later updated stamp.
      s + ("workItems" -> JsArray((s \ "workItems").as[Seq[JsObject]].map(w => if ((w \ "id").as[String] != id) w
        else w ++ Json.obj("title" -> "Edited in Polarion", "status" -> "done", "updated" -> "2030-01-01T00:00:00.000Z"))))
    }
    // A def, so each poll re-reads the TFS file. Item 2 is "Second bug" there.
    def item2 = (Json.parse(Files.readAllBytes(tfsFile)) \ "workItems").as[Seq[JsObject]].find(w => (w \ "id").as[Int] == 2).get \ "fields"
    assertTrue(eventually(40)(Try((item2 \ "System.Title").as[String] == "Edited in Polarion").getOrElse(false)))
    // "done" goes back through the pair done -> Closed.
    assertEquals("Closed", (item2 \ "System.State").as[String])
  }
}

object TfsSyncTest {
  val tfs = endpoint("tfsws", "tfsT1", "TestTFS", "http://localhost:8402", "test.user", "secret")
  /**
   * Built as type:id:project from the tfs endpoint above.
   */
  val tfsUri = "tfsws:tfsT1:TestTFS"
  val polarion = endpoint("polarionws", "polT1", "ProjectA", "http://localhost:8401")
  val tfsFile = dataDir.resolve("tfs").resolve("localhost_8402.json")
  /**
   * A def, so each call reads the current Polarion state.
   */
  def items: Seq[JsObject] = (polarionState(8401) \ "workItems").as[Seq[JsObject]]

  def polarionBug(title: String): JsObject = {
    // Try lets an unreadable file or an item without a title count as not found yet.
    def find = Try(items.find(w => (w \ "title").as[String] == title)).getOrElse(None)
    assertTrue(s"$title reaches Polarion", eventually(40)(find.isDefined))
    // find runs again here and reads the state after the wait.
    find.get
  }

  /**
   * normPropertyName (Polarion's name) -> TFS name, with enum pairs norm -> end.
   */
  def pr(norm: String, end: String, pairs: (String, String)*): JsObject = Json.obj("normPropertyName" -> norm, "propertyName" -> end,
    "enumPairs" -> pairs.map { case (n, e) => Json.obj("normList" -> Json.arr(n), "endList" -> Json.arr(e)) })

  @BeforeClass def start(): Unit = {
    startApp()
    polarionServer(8401, withItems = false)
    val example = Json.parse(Files.readAllBytes(Paths.get("stubs/tfs/example/localhost_8082.json"))).as[JsObject]
    // The example's first item gains an attachment and a link of type 1 to item 2. Item 2 is new
    // and links back to item 1.
    val first = (example \ "workItems")(0).as[JsObject] ++ Json.obj(
      "attachments" -> Json.arr(Json.obj("id" -> 1, "name" -> "log.txt", "comment" -> "Log", "content" -> "SGVsbG8K")),
      "links" -> Json.arr(Json.obj("type" -> 1, "target" -> 2, "added" -> "2024-05-01T10:00:00.000Z")))
    val second = Json.obj("id" -> 2, "fields" -> Json.obj("System.TeamProject" -> "TestTFS", "System.WorkItemType" -> "Bug",
      "System.Title" -> "Second bug", "System.State" -> "Active", "System.ChangedDate" -> "2024-05-01T10:00:00.000Z"),
      "links" -> Json.arr(Json.obj("type" -> 1, "target" -> 1, "added" -> "2024-05-01T10:00:00.000Z")))
    Files.createDirectories(tfsFile.getParent)
    Files.write(tfsFile, Json.prettyPrint(example + ("workItems" -> Json.arr(first, second))).getBytes("UTF-8"))

    val props = Seq("uri", "projectName", "type", "title", "description", "storyPoints", "status", "comments", "attachments", "links")
    // The ref is built with no properties, and then its propertyRefs are replaced. type task maps
    // to Bug, status open/inprogress/done to New/Active/Closed, storyPoints to Priority, and
    // relates_to to System.LinkTypes.Related.
    val tfsRef = ref(tfs, "Bug", Nil, main = false) + ("propertyRefs" -> Json.arr(pr("uri", "uri"), pr("projectName", "projectName"),
      pr("type", "type", "task" -> "Bug"), pr("title", "System.Title"), pr("description", "System.Description"),
      pr("storyPoints", "Microsoft.VSTS.Common.Priority"), pr("status", "System.State", "open" -> "New", "inprogress" -> "Active", "done" -> "Closed"),
      pr("comments", "System.History"), pr("attachments", "attachments"), pr("links", "links", "relates_to" -> "System.LinkTypes.Related")))
    // Polarion's task is the main resource type, and TFS's Bug is not.
    createAndRun(configuration("tfs sync", Seq(tfs, polarion), Seq(tfsRef, ref(polarion, "task", props, main = true)), props),
      Seq(tfs -> "Bug", polarion -> "task"))
  }

  @AfterClass def stop(): Unit = stopApp()
}
