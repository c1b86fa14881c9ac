/*
 * Tests the bus against plug-in endpoint adapters: an in-memory adapter registered under the
 * adapter.memory setting and a javaExample adapter, next to a simulated Polarion server on port
 * 8501. The companion's @BeforeClass starts the application, seeds one item into MemoryAdapter,
 * and creates and runs a configuration whose id the tests use. Two tests only call the
 * connection-check and metadata routes. The sync test polls both sides until items have crossed
 * and the stored endpoint states have settled.
 */
package bus.endpoints3

import bus.models.Resource
import bus.storage.EndResourcesStorage
import bus.TestSupport._
import org.junit.Assert._
import org.junit.{AfterClass, BeforeClass, Test}
import play.api.libs.json._
import play.api.test.Helpers._

class PluginAdapterTest {
  import PluginAdapterTest._

  /**
   * Sends the configuration's own stored JSON back to its test route for one endpoint uri; the
   * answer is an array of field errors, empty when the endpoint and project pass.
   */
  def check(cid: String, uri: String) = send(PUT, s"/configurations/$cid/test/$uri", contentAsJson(get(s"/configurations/$cid")))
  /**
   * Reads a metadata route of one endpoint of the running configuration and keeps one string field
   * of each returned object, in the order given.
   */
  def names(uri: String, what: String, field: String) =
    (contentAsJson(get(s"/configurations/$id/endpoints/$uri/$what")).as[Seq[JsObject]]).map(o => (o \ field).as[String])

  @Test def pluginAnswersTestHeadersAndDetail(): Unit = {
    assertEquals(Json.arr(), contentAsJson(check(id, "memory:plgmem:MemProj")))
    // plgmem2 names NoProj, so the check is expected to fail on projectName alone.
    assertEquals(Json.arr(Json.obj("fieldName" -> "projectName", "message" -> "Project does not exist or is not accessible.")),
      contentAsJson(check(id, "memory:plgmem2:NoProj")))
    assertEquals(Seq("Task"), names("memory:plgmem:MemProj", "resourceTypeHeaders", "label"))
    assertEquals(props, names("memory:plgmem:MemProj", "resourceTypeDetail/task", "name"))
  }

  @Test def itemsSyncBothWaysAndCreatedOnesComeBackReady(): Unit = {
    // The Try turns a parse failure into an empty list, so a half-written state just means polling
    // again.
    def polarionItems = scala.util.Try((polarionState(8501) \ "workItems").as[Seq[JsObject]]).getOrElse(Nil) // read while written
    assertTrue("MEM-1 reaches Polarion", eventually(40)(polarionItems.exists(w => (w \ "title").as[String] == "Plugin task")))
    assertTrue("PA-1 reaches the plug-in", eventually(40)(MemoryAdapter.items.values.exists(_.fields.get("title").contains("First task"))))
    // memId is the key the adapter gave PA-1's copy; it is reused for the stored-resource lookup
    // and the hyperlink check.
    val (memId, copy) = MemoryAdapter.items.find(_._2.fields.get("title").contains("First task")).get
    assertEquals(Some("open"), copy.fields.get("status"))
    for ((ep, project) <- Seq("plgmem" -> "MemProj", "plgpol" -> "ProjectA")) { // the state is stored by the feedback
      def fed(state: String) = EndResourcesStorage.findByEndPointState(ep, project, state)
      // Waits for either outcome so that a failure shows up in the next assertion instead of as a
      // timeout.
      assertTrue(eventually(20)(fed(Resource.READY).nonEmpty || fed(Resource.FAILED).nonEmpty))
      assertEquals(Nil, fed(Resource.FAILED))
    }
    assertEquals(Resource.READY, EndResourcesStorage.findByKeys("plgmem", "MemProj", memId).get.endPointState)
    // The hyperlink written back in the second phase points at the Polarion server on port 8501.
    assertTrue("second phase stored the hyperlink", eventually(10)(MemoryAdapter.items(memId).hyperlinks.exists(_.contains("localhost:8501"))))
  }

  @Test def javaExampleAnswersThroughJavaRun(): Unit = {
    assertEquals(Json.arr(), contentAsJson(check(id, "javaExample:plgjava:JProj")))
    assertEquals(Seq("type1", "type2"), names("javaExample:plgjava:JProj", "resourceTypeHeaders", "name"))
    assertEquals(Seq("property1", "property2", "property3"), names("javaExample:plgjava:JProj", "resourceTypeDetail/defect", "name"))
  }
}

object PluginAdapterTest {
  /**
   * Used both for each ref's properties and for the configuration's norm properties.
   */
  val props = Seq("uri", "projectName", "type", "title", "status", "links") // the plug-in's items come without links
  var id: String = null

  @BeforeClass def start(): Unit = {
    startApp("adapter.memory" -> classOf[MemoryAdapter].getName)
    polarionServer(8501, withItems = true)
    // The key is MEM- plus the incremented lastId; this item is the one expected at Polarion as
    // "Plugin task".
    MemoryAdapter.items("MEM-" + MemoryAdapter.lastId.incrementAndGet) = MemoryAdapter.Item("MemProj", "task", Map("title" -> "Plugin task", "status" -> "open"), System.currentTimeMillis)
    val p = endpoint("polarionws", "plgpol", "ProjectA", "http://localhost:8501")
    val m = endpoint("memory", "plgmem", "MemProj", "http://localhost:8502")
    val others = Seq(endpoint("memory", "plgmem2", "NoProj", "http://localhost:8502"), endpoint("javaExample", "plgjava", "JProj", "http://localhost:8503"))
    // plgmem2 and plgjava are endpoints without refs, so they are only checked and queried for
    // metadata; the Polarion ref is the main one.
    id = createAndRun(configuration("plug-in sync", Seq(p, m) ++ others, Seq(ref(p, "task", props, main = true), ref(m, "task", props, main = false)), props),
      Seq(p -> "task", m -> "task"))
  }

  @AfterClass def stop(): Unit = stopApp()
}
