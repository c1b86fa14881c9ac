/*
 * Declares two Polarion web-service endpoints, each exposing a "task" resource type with its own
 * string properties, then a normalized "normTask" type that draws from both. Each endpoint's tasks
 * feed the normalized type through a separate mapping.
 */
package bus.config

import bus.dsl.DslConfiguration
import bus.endpoints2.PolarionAdapter
import bus.models.EndpointAuth
import bus.models.PropType

object Config3Dsl extends DslConfiguration {

  /**
   * One credentials value is shared by both endpoint declarations.
   */
  val auth = EndpointAuth("USERNAME", "PASSWORD")

  polarionWS(
    "polarion1",
    "ProjectA10",
    "http://p1.host.example",
    auth
  ) { project =>
    project.resourceType("task") { rt =>
      rt.property("uri", PropType.STRING)
      rt.property("description", PropType.STRING)
      rt.property("status", PropType.STRING)
    }
  }

  polarionWS(
    "polarion2",
    "ProjectB10",
    "http://p2.host.example",
    auth
  ) { project =>
    project.resourceType("task") { rt =>
      rt.property("id", PropType.STRING)
      rt.property("title", PropType.STRING)
    }
  }

  normalized("normTask") { n =>
    n.property("uri")
    n.property("id")
    n.property("title")
    n.property("description")
    n.property("custom1")

    n.mappingPolarion(
      "polarion1",
      "ProjectA10",
      "task"
    ) { m =>
      // Binds every entry of PolarionAdapter.standardPropertyList to the same name, so the
      // bindings come from that list, not from the properties declared above.
      PolarionAdapter.standardPropertyList.foreach { p => m.bind(p.name, p.name) }
    }
    n.mappingPolarion(
      "polarion2",
      "ProjectB10",
      "task"
    ) { m =>
      PolarionAdapter.standardPropertyList.foreach { p => m.bind(p.name, p.name) }
    }
  }
}
