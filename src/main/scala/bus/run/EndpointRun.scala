package bus.run

import bus.models.{Endpoint, PropertyDef, ResMessage, ResourceType}

/**
 * An endpoint as the running bus uses it: observed for changes and written to.
 */
abstract class EndpointRun(val bus: Bus, val endpoint: Endpoint) {

  def observeResourceType(resourceTypeR: ResourceTypeR, allResources: Boolean = false): ResMessage

  def receiveMessage(resourceTypeR: ResourceTypeR, correlationId: String, message: String): Unit

  def checkEndpointConnection(): Boolean

  def checkProject(projectName: String): Boolean

  def resourceTypeHeaders(): Seq[ResourceType]

  def resourceTypeDetail(resourceTypeName: String): Seq[PropertyDef]
}
