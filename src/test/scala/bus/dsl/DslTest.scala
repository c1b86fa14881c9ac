package bus.dsl

import bus.endpoints2.PolarionAdapter
import bus.models.ResourceType
import bus.storage.{ConfigurationsStorage, ResourceTypesStorage}
import bus.TestSupport._
import org.junit.Assert._
import org.junit.{AfterClass, BeforeClass, Test}
import play.api.libs.json._
import play.api.test.Helpers._

class DslTest {

  @Test def dslFileConfiguresAWorkingSync(): Unit = {
    val config = bus.eval("example")
    assertEquals(Seq("polarionws:dsl2:ProjectA", "polarionws:dsl1:ProjectA"), config.endpoints.map(_.endpointUri))
    polarionServer(8081, withItems = true)
    polarionServer(8082, withItems = false)
    // Both servers need a stored task type before the bus is restarted.
    Seq(8081, 8082).foreach(p => ResourceTypesStorage.createOrUpdate(ResourceType(None, s"http://localhost:$p", "ProjectA", "task", PolarionAdapter.standardPropertyList)))
    ConfigurationsStorage.create(config)
    status(get("/configurations/stop"))
    status(get("/configurations/run"))
    assertTrue(eventually(40)((polarionState(8082) \ "workItems").as[Seq[JsObject]].exists(w => (w \ "title").as[String] == "First task")))
  }
}

object DslTest {
  @BeforeClass def start(): Unit = startApp()

  @AfterClass def stop(): Unit = stopApp()
}
