package bus.dsl

import bus.models._
class DslEndpoint(endpointType: String, endpointId: String, val projectName: String, val url: String, auth: EndpointAuth) {

  var resourceTypes = List[ResourceType]()

  /**
   * A def, so each call builds a new Endpoint; the endpoint type goes into id, and configurationId
   * and privateToken are always empty.
   */
  def model = Endpoint(id = endpointType, endpointId = endpointId, configurationId = "", projectName = projectName, url = url, username = auth.username, password = auth.password, privateToken = "")

  def resourceType(name: String)(blk: DslResourceType => Unit = { _ => None }): ResourceType = {
    val dslResourceType = new DslResourceType(this, name)
    blk(dslResourceType)
    val resourceType = dslResourceType.model
    resourceTypes = resourceTypes :+ resourceType
    resourceType
  }

}
