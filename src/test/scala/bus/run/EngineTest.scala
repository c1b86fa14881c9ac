/*
 * Exercises the sync engine between two simulated Polarion servers on 8601 and 8602 (endpoints pe1
 * and pe2), configured once by the companion. There pe1 is main, has priority 1, runs its complete
 * query every 3 seconds, and maps the link role relates_to to the norm role related. Tests add or
 * edit work items by rewriting a server's JSON state with editPolarion and poll the other server
 * with eventually. All tests share that state, so each uses its own titles and ids. Two tests
 * drive scheduler runs and the storages directly.
 */
package bus.run

import java.util.concurrent.atomic.AtomicInteger

import bus.models._
import bus.storage._
import bus.TestSupport._
import org.bson.types.ObjectId
import org.junit.Assert._
import org.junit.{AfterClass, BeforeClass, Test}
import org.quartz.impl.matchers.GroupMatcher
import play.api.libs.json._
import play.api.test.Helpers._

import scala.collection.JavaConversions._

class EngineTest {
  import EngineTest._

  /**
   * item returns the first work item with that title, or None when none has it or its title is
   * absent.
   */
  def items(port: Int) = (polarionState(port) \ "workItems").as[Seq[JsObject]]
  def item(port: Int, title: String) = items(port).find(w => (w \ "title").asOpt[String].contains(title))
  /**
   * Appends an open task in ProjectA to the server's workItems; the updated stamp decides whether
   * the observer counts it as new.
   */
  def addItem(port: Int, id: String, title: String, updated: String, links: JsValue = Json.arr()) = editPolarion(port) { s =>
    s + ("workItems" -> ((s \ "workItems").as[JsArray] :+ Json.obj("id" -> id, "project" -> "ProjectA", "type" -> "task",
      "title" -> title, "status" -> "open", "updated" -> updated, "links" -> links)))
  }
  // newer than anything the observer has read, seconds apart
  def stamp(second: Int) = java.time.Instant.now.plusSeconds(second).toString
  /**
   * No s prefix, so ${WorkItem} stays literal: uri("PA-11") ends in "ProjectA${WorkItem}PA-11".
   */
  def uri(id: String) = "subterra:data-service:objects:/default/ProjectA${WorkItem}" + id

  @Test def linkToAnItemCreatedInTheSameRunIsResolvedAtTheTarget(): Unit = {
    // X is synced before its link target Y exists, so the link waits for Y's creation
    addItem(8601, "PA-10", "X", stamp(0), Json.arr(Json.obj("role" -> "relates_to", "uri" -> uri("PA-11"))))
    // X must exist at the target before Y is added, so its link has to wait for Y.
    assertTrue(eventually(40)(item(8602, "X").isDefined))
    addItem(8601, "PA-11", "Y", stamp(1))
    assertTrue(eventually(40) {
      (item(8602, "X"), item(8602, "Y")) match {
        // The link must carry Y's id at the target, which is read from y rather than assumed to be
        // PA-11.
        case (Some(x), Some(y)) => (x \ "links").asOpt[Seq[JsObject]].getOrElse(Nil).contains(Json.obj("role" -> "relates_to", "uri" -> uri((y \ "id").as[String])))
        case _ => false
      }
    })
    // the waiting link's role is normalized as well
    val x = EndResourcesStorage.findByKeys("pe1", "ProjectA", uri("PA-10")).get.normResourceId
    // The stored norm link holds the norm role, not the endpoint's relates_to.
    assertEquals(Seq("related"), NormLinks.findByFromResourceId(new ObjectId(x)).map(_.role).distinct)
  }

  @Test def failedWriteIsResentByRecoveryUntilItLands(): Unit = {
    addItem(8601, "PA-20", "Recovered", stamp(0))
    // both sides hold the other's hyperlink once the first sync has settled
    def linked(port: Int) = item(port, "Recovered").exists(w => (w \ "hyperlinks").asOpt[Seq[JsValue]].exists(_.nonEmpty))
    assertTrue(eventually(40)(linked(8601) && linked(8602)))
    Thread.sleep(5000) // and both observers have read the hyperlink changes
    val target = item(8602, "Recovered").get
    // Filters by equality with the object read above, so it removes that item only while it is
    // unchanged.
    def withoutTarget(s: JsObject) = s + ("workItems" -> JsArray((s \ "workItems").as[Seq[JsObject]].filterNot(_ == target)))
    editPolarion(8602)(withoutTarget) // the target no longer holds the item
    // A fresh stamp makes the origin's observer pick up the change, whose write at pe2 cannot land
    // while the item is gone.
    editPolarion(8601)(s => s + ("workItems" -> JsArray((s \ "workItems").as[Seq[JsObject]].map(w =>
      if ((w \ "title").as[String] == "Recovered") w + ("status" -> JsString("done")) + ("updated" -> JsString(stamp(0))) else w))))
    // The failed write leaves the pe2 resource in FAILED state.
    assertTrue("FAILED", eventually(30)(EndResourcesStorage.findByEndPointState("pe2", "ProjectA", Resource.FAILED).nonEmpty))
    // Applies withoutTarget first so the item is not doubled if it is already back.
    editPolarion(8602)(s => withoutTarget(s) + ("workItems" -> ((s \ "workItems").as[JsArray] :+ target)))
    assertTrue("recovered", eventually(70)(item(8602, "Recovered").exists(w => (w \ "status").as[String] == "done")))
    // Once the write lands, no pe2 resource is left FAILED.
    assertTrue(EndResourcesStorage.findByEndPointState("pe2", "ProjectA", Resource.FAILED).isEmpty)
  }

  @Test def resyncPushesStoredItemsAgain(): Unit = {
    addItem(8601, "PA-30", "Resynced", stamp(0))
    assertTrue(eventually(40)(item(8602, "Resynced").isDefined))
    // changed by hand at the target without a new timestamp, so no observer sees it
    editPolarion(8602)(s => s + ("workItems" -> JsArray((s \ "workItems").as[Seq[JsObject]].map(w =>
      if ((w \ "title").as[String] == "Resynced") w + ("status" -> JsString("done")) else w))))
    // The origin wins conflicts, so resyncing normTask should restore "open" at the target.
    assertEquals(OK, status(send(PUT, s"/configurations/$configId/resync", Json.obj("normResourceTypeName" -> "normTask"))))
    assertTrue(eventually(40)(item(8602, "Resynced").exists(w => (w \ "status").as[String] == "open")))
  }

  @Test def completeQueryFindsWhatTheObserverMisses(): Unit = {
    // Only the complete query, run every 3 seconds, can find an item stamped this early.
    addItem(8601, "PA-40", "Old", "2000-01-01T00:00:00.000Z") // older than anything the observer has read
    assertTrue(eventually(40)(item(8602, "Old").isDefined))
  }

  @Test def stopAndRunLeaveQueuesAndJobsAsTheyWere(): Unit = {
    // Queues whose names contain ":pe" belong to this configuration's endpoints; four are
    // expected.
    def queues = bus.getRabbitElements("queues").filter(_.contains(":pe")).toSet
    // Job names from the recovery scheduler and from every resource type run's scheduler, gathered
    // as a set.
    def jobs = (bus.recoveryScheduler.scheduler +: bus.resourceTypeRunList.map(_.scheduler)).flatMap(_.getJobKeys(GroupMatcher.anyJobGroup()).map(_.getName)).toSet
    val (q, j) = (queues, jobs)
    assertEquals(4, q.size)
    // Job names are endpoint:project:type, with ":complete" added for the complete query job.
    assertTrue(j.contains("pe1:ProjectA:task") && j.contains("pe1:ProjectA:task:complete") && j.contains("endpointrecovery-job"))
    assertEquals(OK, status(get("/configurations/stop")))
    assertEquals("stopped", bus.state)
    assertEquals(OK, status(get("/configurations/run")))
    assertEquals("running", bus.state)
    // After stop and run the same queues and job names exist again.
    assertEquals(q, queues)
    assertEquals(j, jobs)
  }

  /**
   * Runs over endpoints that count their queries and may fail: each run's jobs go on whatever
   * another run's pause, stop or failure.
   */
  @Test def eachRunSchedulesItsOwnJobs(): Unit = {
    // A stub endpoint that counts observations and complete queries (all = true) separately and
    // throws on each call when fail is set.
    class Counted(id: String, fail: Boolean) extends EndpointRun(bus, Endpoint("counted", id, projectName = "P", url = "", username = "", password = "")) {
      val observations, completeQueries = new AtomicInteger
      def observeResourceType(r: ResourceTypeR, all: Boolean): ResMessage = {
        (if (all) completeQueries else observations).incrementAndGet()
        if (fail) throw new IllegalStateException("unreachable") else null
      }
      def receiveMessage(r: ResourceTypeR, c: String, m: String): Unit = ()
      def checkEndpointConnection() = true
      def checkProject(p: String) = true
      def resourceTypeHeaders() = Nil
      def resourceTypeDetail(n: String) = Nil
    }
    // Both crons fire every second; a job is scheduled only when its flag is set.
    def run(e: Counted, doStart: Boolean, complete: Boolean) = {
      val r = new ResourceTypeRun(e, ResourceTypeRef(e.endpoint.endpointUri, "task", cronExpression = "0/1 * * * * ?", doStart = doStart,
        cronExpressionCompleteQuery = "0/1 * * * * ?", doStartCompleteQuery = complete))
      if (doStart) r.configureScheduler()
      if (complete) r.configureSchedulerForComplete()
      r
    }
    val (idle, failing, resynced, stopped) = (new Counted("sc1", false), new Counted("sc2", true), new Counted("sc3", true), new Counted("sc4", false))
    // idle has only a complete query, failing has both and throws, resynced observes only and
    // throws, stopped has both.
    val runs = Seq(run(idle, false, true), run(failing, true, true), run(resynced, true, false), run(stopped, true, true))
    try {
      // Removing this run's job must not affect the others.
      runs(3).stopAndRemoveJob()
      assertTrue(runs(2).resync())
      // More than three calls each within 20 seconds shows the other jobs kept firing despite
      // failures and the removed job.
      assertTrue(eventually(20)(Seq(idle.completeQueries, failing.observations, resynced.observations).forall(_.get > 3)))
      // resynced has no complete query job, so its single complete query is expected to come from
      // the resync call.
      assertEquals(1, resynced.completeQueries.get)
    } finally runs.foreach(_.stopAndRemoveJob())
  }

  /**
   * What the storages are given is what they hold.
   */
  @Test def storageKeepsWhatItIsGiven(): Unit = {
    // A second findByNameOrCreate must find the stored observer, so lastRead 42 has to survive the
    // update.
    val observer = EndpointObserversStorage.findByNameOrCreate("storage:observer")
    EndpointObserversStorage.update(observer.copy(lastRead = 42))
    assertEquals(42L, EndpointObserversStorage.findByNameOrCreate("storage:observer").lastRead)

    val normId = new ObjectId
    // Stored in CREATION state and found again by endpoint, project and state.
    EndResourcesStorage.createWithNormId(null, normId.toString, "storage", "P", null, Resource.CREATION, None)
    assertEquals(Seq(normId.toString), EndResourcesStorage.findByEndPointState("storage", "P", Resource.CREATION).map(_.normResourceId))

    Seq("parent", "child").foreach(EndLinks.createOrUpdateBlind(normId, _, "X-1"))
    // Both links made above go in one removal.
    EndLinks.removeForResource(normId)
    assertEquals(Nil, EndLinks.findEndLinksByNormResourceId(normId))

    // Non-ASCII text checks that the data round-trips unchanged.
    val attachment = Attachment(null, "note.txt", "Note", data = "naïve € note")
    val stored = NormAttachmentsStorage.findOrCreateFromAttachment(attachment, normId.toString)
    assertEquals("naïve € note", stored.dataString())
    // A second call with the same attachment returns the stored record, not a new one.
    assertEquals(stored.id, NormAttachmentsStorage.findOrCreateFromAttachment(attachment, normId.toString).id)
  }
}

object EngineTest {
  val props = Seq("uri", "projectName", "type", "title", "status", "links")
  var configId: String = null

  @BeforeClass def start(): Unit = {
    startApp()
    val (p1, p2) = polarionPair("pe", 8601, withItems = false)
    // the origin wins conflicts, so a resync overwrites values changed at the target
    // link roles are renamed between the endpoints and the norm
    def roles(r: JsObject) = r + ("propertyRefs" -> JsArray((r \ "propertyRefs").as[Seq[JsObject]].map(p => if ((p \ "propertyName").as[String] != "links") p
      else p + ("enumPairs" -> Json.arr(Json.obj("normList" -> Json.arr("related"), "endList" -> Json.arr("relates_to")))))))
    // r1 is pe1's task ref with the role mapping applied.
    val r1 = roles(ref(p1, "task", props, main = true))
    // and its complete query runs every 3 seconds
    val origin = r1 + ("propertyRefs" -> JsArray((r1 \ "propertyRefs").as[Seq[JsObject]].map(_ + ("priority" -> JsNumber(1))))) +
      ("cronExpressionCompleteQuery" -> JsString("0/3 * * * * ?")) + ("doStartCompleteQuery" -> JsBoolean(true))
    // Kept so the resync test can address this configuration.
    configId = createAndRun(configuration("engine", Seq(p1, p2), Seq(origin, roles(ref(p2, "task", props, main = false))), props),
      Seq(p1 -> "task", p2 -> "task"))
  }

  @AfterClass def stop(): Unit = stopApp()
}
