package bus.endpoints2

import bus.TestSupport._
import org.junit.Assert._
import org.junit.{AfterClass, BeforeClass, Test}
import play.api.libs.json._
import play.api.test.Helpers._

class PolarionSyncTest {
  import PolarionSyncTest._

  @Test def workItemAndLaterEditFlowBothWays(): Unit = {
    def items(port: Int) = (polarionState(port) \ "workItems").as[Seq[JsObject]]
    def copyOf(title: String) = items(8182).find(w => (w \ "title").asOpt[String].contains(title))
    // Waiting also for links and hyperlinks lets the later assertions read them.
    assertTrue("PA-1 reaches p2", eventually(40)(copyOf("Second").isDefined && copyOf("First task").exists(w =>
      Seq("links", "hyperlinks").forall(k => (w \ k).asOpt[Seq[JsValue]].exists(_.nonEmpty)))))
    val copy = copyOf("First task").get
    assertEquals("50.0", (copy \ "priority").as[String])
    assertEquals(Seq("jdoe"), (copy \ "assignee").as[Seq[String]])
    assertEquals(Seq("ui"), (copy \ "categories").as[Seq[String]])
    // The image reference and the alt text with its dollar sign must arrive verbatim.
    assertTrue((copy \ "description" \ "content").as[String].contains("<img src=\"workitemimg:1-hello.txt\" alt=\"costs $5\"/>"))
    // A plain string, so ${WorkItem} is literal text. The link must point at the id Second got on
    // 8182, not at PA-2.
    val second = "subterra:data-service:objects:/default/ProjectA${WorkItem}" + (copyOf("Second").get \ "id").as[String]
    assertEquals(Seq(Json.obj("role" -> "relates_to", "uri" -> second)), (copy \ "links").as[Seq[JsObject]])
    assertEquals("open", (copy \ "status").as[String])
    // risk is not among props and is therefore not checked.
    assertEquals(Some(JsNumber(2)), (copy \ "customFields" \ "storyPoints").toOption)
    assertEquals(Some(Json.arr("ui", "db")), (copy \ "customFields" \ "components").toOption)
    assertEquals("A comment", (copy \ "comments")(0).\("text").\("content").as[String])
    assertEquals("SGVsbG8K", (copy \ "attachments")(0).\("content").as[String])
    // The copy carries a hyperlink back to its origin server on 8181.
    assertTrue((copy \ "hyperlinks").as[Seq[JsObject]].exists(h => (h \ "uri").as[String].contains("localhost:8181")))

    editPolarion(8182) { s =>
      // Only the first item is kept, renamed, with an updated stamp later than the earlier writes.
      val wi = (s \ "workItems")(0).as[JsObject] + ("title" -> JsString("Edited on p2")) + ("updated" -> JsString("2030-01-01T00:00:00.000Z"))
      s + ("workItems" -> Json.arr(wi))
    }
    assertTrue("the edit reaches p1", eventually(40)(items(8181).exists(w => (w \ "title").as[String] == "Edited on p2")))
  }
}

object PolarionSyncTest {
  /**
   * The same names serve both refs and the profile's propertyDefs.
   */
  val props = Seq("uri", "projectName", "type", "title", "description", "status", "priority", "storyPoints", "components", "comments", "attachments", "categories", "assignee", "links")

  @BeforeClass def start(): Unit = {
    startApp()
    val (p1, p2) = polarionPair("ps", 8181, withItems = true)
    // a multi-value enum field on both servers
    for (port <- Seq(8181, 8182)) editPolarion(port)(s => s + ("customFieldTypes" -> Json.obj("task" -> ((s \ "customFieldTypes" \ "task").as[JsArray] :+
      Json.obj("id" -> "components", "name" -> "Components", "type" -> "ArrayOfEnumOptionId")))))
    editPolarion(8181) { s =>
      val first = (s \ "workItems")(0).as[JsObject] ++ Json.obj(
        "description" -> Json.obj("type" -> "text/html", "content" -> "<p>Image: <img src=\"workitemimg:1-hello.txt\" alt=\"costs $5\"/></p>"),
        "customFields" -> Json.obj("storyPoints" -> 2, "risk" -> "low", "components" -> Json.arr("ui", "db")),
        "links" -> Json.arr(Json.obj("role" -> "relates_to", "uri" -> "subterra:data-service:objects:/default/ProjectA${WorkItem}PA-2")))
      // The work item list is replaced, leaving only the enriched first item and PA-2.
      s + ("workItems" -> Json.arr(first, Json.obj("id" -> "PA-2", "project" -> "ProjectA", "type" -> "task", "title" -> "Second", "status" -> "open")))
    }
    createAndRun(configuration("polarion sync", Seq(p1, p2), Seq(ref(p1, "task", props, main = true), ref(p2, "task", props, main = false)), props),
      Seq(p1 -> "task", p2 -> "task"))
  }

  @AfterClass def stop(): Unit = stopApp()
}
