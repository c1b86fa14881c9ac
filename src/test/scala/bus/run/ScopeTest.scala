/*
 * Checks that outQuery narrows what the main endpoint syncs, between simulated Polarion servers on
 * 8611 and 8612 set up once in the companion. The main task ref has outQuery "status:open". An
 * item edited to "done" is expected to carry that edit to the target once, and a later edit to it
 * is expected to stay behind.
 */
package bus.run

import bus.TestSupport._
import org.junit.Assert._
import org.junit.{AfterClass, BeforeClass, Test}
import play.api.libs.json._

class ScopeTest {

  /**
   * Gives None when no item has the id or the item has no title.
   */
  def title(port: Int, id: String) = (polarionState(port) \ "workItems").as[Seq[JsObject]]
    .find(w => (w \ "id").as[String] == id).flatMap(w => (w \ "title").asOpt[String])
  def edit(port: Int, id: String, fields: (String, JsValue)*) = editPolarion(port)(s => s + ("workItems" ->
    JsArray((s \ "workItems").as[Seq[JsObject]].map(w => if ((w \ "id").as[String] == id) w ++ JsObject(fields) else w))))
  /**
   * A current stamp so the observer treats the edit as new.
   */
  def now = JsString(java.time.Instant.now.toString)

  @Test def anItemLeavingTheScopeSyncsOnceThenNoMore(): Unit = {
    assertTrue(eventually(40)(title(8612, "PA-1").contains("First task")))
    Thread.sleep(5000)
    edit(8611, "PA-1", "status" -> JsString("done"), "title" -> JsString("Out of scope"), "updated" -> now)
    assertTrue(eventually(30)(title(8612, "PA-1").contains("Out of scope")))
    Thread.sleep(5000)
    edit(8611, "PA-1", "title" -> JsString("Not synced"), "updated" -> now)
    // Ten quiet seconds are taken as long enough for an edit to have synced if it were going to.
    Thread.sleep(10000)
    assertEquals(Some("Out of scope"), title(8612, "PA-1"))
  }
}

object ScopeTest {
  val props = Seq("uri", "projectName", "type", "title", "status")

  @BeforeClass def start(): Unit = {
    startApp()
    val (p1, p2) = polarionPair("sc", 8611, withItems = true)
    val scoped = ref(p1, "task", props, main = true) + ("outQuery" -> JsString("status:open"))
    createAndRun(configuration("scope", Seq(p1, p2), Seq(scoped, ref(p2, "task", props, main = false)), props), Seq(p1 -> "task", p2 -> "task"))
  }

  @AfterClass def stop(): Unit = stopApp()
}
