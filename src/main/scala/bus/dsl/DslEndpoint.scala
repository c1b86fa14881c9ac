/*
 * Supports a builder-style DSL: resourceType calls collect ResourceType models on this endpoint,
 * and model builds an Endpoint from the constructor values and auth credentials.
 */
package bus.dsl

import bus.models._
class DslEndpoint(endpointType: String, endpointId: String, val projectName: String, val url: String, auth: EndpointAuth) {

  /**
   * Grows by one entry per resourceType call, in call order; names are not checked for duplicates.
   */
  var resourceTypes = List[ResourceType]()

  /**
   * A def, so each call builds a new Endpoint, with an empty label.
   */
  def model = Endpoint(endpointType = endpointType, endpointId = endpointId, projectName = projectName, url = url, username = auth.username, password = auth.password)

  /**
   * The default block does nothing, so resourceType("x")() adds a type with no extra
   * configuration.
   */
  def resourceType(name: String)(blk: DslResourceType => Unit = { _ => None }): ResourceType = {
    val dslResourceType = new DslResourceType(this, name)
    blk(dslResourceType)
    val resourceType = dslResourceType.model
    resourceTypes = resourceTypes :+ resourceType
    resourceType
  }

}
