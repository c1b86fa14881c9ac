package bus.run

import bus.models.Resource
import bus.storage.EndResourcesStorage
import bus.TestSupport._
import org.junit.Assert._
import org.junit.{AfterClass, BeforeClass, Test}
import org.quartz.impl.matchers.GroupMatcher
import play.api.libs.json._
import play.api.test.Helpers._

import scala.collection.JavaConversions._

class EngineTest {
  import EngineTest._

  def items(port: Int) = (polarionState(port) \ "workItems").as[Seq[JsObject]]
  def item(port: Int, title: String) = items(port).find(w => (w \ "title").asOpt[String].contains(title))
  def addItem(port: Int, id: String, title: String, updated: String, links: JsValue = Json.arr()) = editPolarion(port) { s =>
    s + ("workItems" -> ((s \ "workItems").as[JsArray] :+ Json.obj("id" -> id, "project" -> "ProjectA", "type" -> "task",
      "title" -> title, "status" -> "open", "updated" -> updated, "links" -> links)))
  }
  // newer than anything the observer has read, seconds apart
  def stamp(second: Int) = java.time.Instant.now.plusSeconds(second).toString
  def uri(id: String) = "subterra:data-service:objects:/default/ProjectA${WorkItem}" + id

  @Test def linkToAnItemCreatedInTheSameRunIsResolvedAtTheTarget(): Unit = {
    // X is older, so it is normalized before its link target Y is known
    addItem(8601, "PA-10", "X", stamp(0), Json.arr(Json.obj("role" -> "relates_to", "uri" -> uri("PA-11"))))
    addItem(8601, "PA-11", "Y", stamp(1))
    assertTrue(eventually(40) {
      (item(8602, "X"), item(8602, "Y")) match {
        case (Some(x), Some(y)) => (x \ "links").asOpt[Seq[JsObject]].getOrElse(Nil).exists(l => (l \ "uri").as[String] == uri((y \ "id").as[String]))
        case _ => false
      }
    })
  }

  @Test def failedWriteIsResentByRecoveryUntilItLands(): Unit = {
    addItem(8601, "PA-20", "Recovered", stamp(0))
    // both sides hold the other's hyperlink once the first sync has settled
    def linked(port: Int) = item(port, "Recovered").exists(w => (w \ "hyperlinks").asOpt[Seq[JsValue]].exists(_.nonEmpty))
    assertTrue(eventually(40)(linked(8601) && linked(8602)))
    Thread.sleep(5000) // and both observers have read the hyperlink changes
    val target = item(8602, "Recovered").get
    def withoutTarget(s: JsObject) = s + ("workItems" -> JsArray((s \ "workItems").as[Seq[JsObject]].filterNot(_ == target)))
    editPolarion(8602)(withoutTarget) // the target no longer holds the item
    editPolarion(8601)(s => s + ("workItems" -> JsArray((s \ "workItems").as[Seq[JsObject]].map(w =>
      if ((w \ "title").as[String] == "Recovered") w + ("status" -> JsString("done")) + ("updated" -> JsString(stamp(0))) else w))))
    assertTrue("FAILED", eventually(30)(EndResourcesStorage.findByEndPointState("pe2", "ProjectA", Resource.FAILED).nonEmpty))
    editPolarion(8602)(s => withoutTarget(s) + ("workItems" -> ((s \ "workItems").as[JsArray] :+ target)))
    assertTrue("recovered", eventually(70)(item(8602, "Recovered").exists(w => (w \ "status").as[String] == "done")))
    assertTrue(EndResourcesStorage.findByEndPointState("pe2", "ProjectA", Resource.FAILED).isEmpty)
  }

  @Test def resyncPushesStoredItemsAgain(): Unit = {
    addItem(8601, "PA-30", "Resynced", stamp(0))
    assertTrue(eventually(40)(item(8602, "Resynced").isDefined))
    // changed by hand at the target without a new timestamp, so no observer sees it
    editPolarion(8602)(s => s + ("workItems" -> JsArray((s \ "workItems").as[Seq[JsObject]].map(w =>
      if ((w \ "title").as[String] == "Resynced") w + ("status" -> JsString("done")) else w))))
    assertEquals(OK, status(send(PUT, s"/configurations/$configId/resync", Json.obj("normResourceTypeName" -> "normTask"))))
    assertTrue(eventually(40)(item(8602, "Resynced").exists(w => (w \ "status").as[String] == "open")))
  }

  @Test def completeQueryFindsWhatTheObserverMisses(): Unit = {
    addItem(8601, "PA-40", "Old", "2000-01-01T00:00:00.000Z") // older than anything the observer has read
    assertTrue(eventually(40)(item(8602, "Old").isDefined))
  }

  @Test def stopAndRunLeaveQueuesAndJobsAsTheyWere(): Unit = {
    def queues = bus.getRabbitElements("queues").filter(_.contains(":pe")).toSet
    def jobs = bus.resourceTypeRunList.head.scheduler.getJobKeys(GroupMatcher.anyJobGroup()).map(_.getName).toSet
    val (q, j) = (queues, jobs)
    assertEquals(4, q.size)
    assertTrue(j.contains("pe1:ProjectA:task") && j.contains("pe1:ProjectA:task:complete") && j.contains("endpointrecovery-job"))
    assertEquals(OK, status(get("/configurations/stop")))
    assertEquals("stopped", bus.state)
    assertEquals(OK, status(get("/configurations/run")))
    assertEquals("running", bus.state)
    assertEquals(q, queues)
    assertEquals(j, jobs)
  }
}

object EngineTest {
  val props = Seq("uri", "projectName", "type", "title", "status", "links")
  var configId: String = null

  @BeforeClass def start(): Unit = {
    startApp()
    val (p1, p2) = polarionPair("pe", 8601, withItems = false)
    // the origin wins conflicts, so a resync overwrites values changed at the target
    val r1 = ref(p1, "task", props, main = true)
    // and its complete query runs every 3 seconds
    val origin = r1 + ("propertyRefs" -> JsArray((r1 \ "propertyRefs").as[Seq[JsObject]].map(_ + ("priority" -> JsNumber(1))))) +
      ("cronExpressionCompleteQuery" -> JsString("0/3 * * * * ?")) + ("doStartCompleteQuery" -> JsBoolean(true))
    configId = createAndRun(configuration("engine", Seq(p1, p2), Seq(origin, ref(p2, "task", props, main = false)), props),
      Seq(p1 -> "task", p2 -> "task"))
  }

  @AfterClass def stop(): Unit = stopApp()
}
