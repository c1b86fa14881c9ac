/*
 * Mixin that gathers endpoint and sync-profile models through builder calls and assembles them
 * into one active Configuration. Each builder creates a fresh Dsl object, runs the caller's block
 * on it, then reads its model and records it in a var list.
 */
package bus.dsl

import bus.models._

trait DslConfiguration {

  val name = "DslConfig"

  var endpoints = List[Endpoint]()

  var dslEndpoints = List[DslEndpoint]()

  var syncProfiles = List[SyncProfile]()

  def configuration: Configuration = {
    Configuration(None, name, active = true, endpoints = endpoints, syncProfiles = syncProfiles)
  }

  def resourceTypes: List[ResourceType] = {
    dslEndpoints.flatMap { dslEndpoint => dslEndpoint.resourceTypes }
  }

  /**
   * blk runs before the model is taken, so settings made inside the block are captured. Both lists
   * are prepended, so they end up in reverse call order.
   */
  def endpoint(endpointType: String, endpointId: String, projectName: String, url: String, auth: EndpointAuth)(blk: DslEndpoint => Unit = { _ => None }): Endpoint = {
    val dslEndpoint = new DslEndpoint(endpointType, endpointId, projectName, url, auth)
    blk(dslEndpoint)
    dslEndpoints = dslEndpoint :: dslEndpoints
    val endpoint = dslEndpoint.model
    endpoints = endpoint :: endpoints
    endpoint
  }

  def polarionWS(endpointName: String, projectName: String, url: String, auth: EndpointAuth)(blk: DslEndpoint => Unit = { _ => None }): Endpoint = {
    endpoint("polarionws", endpointName, projectName, url, auth)(blk)
  }

  /**
   * Unlike endpoint, this appends, so sync profiles keep their declaration order.
   */
  def normalized(name: String)(blk: DslNormalized => Unit = { _ => None }): SyncProfile = {
    val dslNormalized = new DslNormalized(name)
    blk(dslNormalized)
    val normResourceType = dslNormalized.model
    syncProfiles = syncProfiles :+ normResourceType
    normResourceType
  }

}
