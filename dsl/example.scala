// A configuration written in the DSL: started with dslConfig.dslfile = "example" in
// conf/application.conf. It syncs the tasks of ProjectA between two Polarion servers (the
// stand-ins at localhost:8081 and localhost:8082, see stubs/polarion).
import bus.models.EndpointAuth

new bus.dsl.DslConfiguration {
  override val name = "DslExample"
  val auth = EndpointAuth("admin", "admin")
  val properties = List("uri", "projectName", "type", "title", "description", "status")

  polarionWS("dsl1", "ProjectA", "http://localhost:8081", auth)()
  polarionWS("dsl2", "ProjectA", "http://localhost:8082", auth)()

  normalized("normTask") { n =>
    properties.foreach(p => n.property(p))
    n.mappingPolarion("dsl1", "ProjectA", "task") { m => properties.foreach(p => m.bind(p, p)) }
    n.mappingPolarion("dsl2", "ProjectA", "task") { m => properties.foreach(p => m.bind(p, p)) }
    // observed every 5 seconds; the first endpoint's type is the main one
    n.resourceTypeRefs = n.resourceTypeRefs.map(_.copy(cronExpression = "0/5 * * * * ?", doStart = true))
    n.resourceTypeRefs = n.resourceTypeRefs.head.copy(mainResourceType = true) :: n.resourceTypeRefs.tail
  }
}
