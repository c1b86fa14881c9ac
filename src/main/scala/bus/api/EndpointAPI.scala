package bus.api

import bus.models.{Endpoint, PropertyDef, Resource, ResourceType}
import bus.run.ResourceTypeR

/**
 * A plug-in adapter of an endpoint, bound by name in the adapter section of the settings and run
 * by GenericEndpointHandler.
 */
trait EndpointAPI {
  def setEndpoint(endpoint: Endpoint): Unit

  /**
   * Resources of the type changed after fromTime that match the query; inQuery holds the ones the
   * scoped query already returned.
   */
  def queryResources(resourceTypeR: ResourceTypeR, query: String, fromTime: Long, inQuery: Map[String, Resource] = Map()): Seq[Resource]

  def loadResource(resourceTypeR: ResourceTypeR, identifier: String, direction: String): Option[Resource]

  def writeResource(resource: Resource, current: Option[Resource]): Resource

  def writeAfterResourceCreationOrUpdate(resource: Resource, current: Option[Resource], normToEndMap: Map[String, String]): Resource

  def txStart(): Unit
  def txCommit(): Unit
  def txRollback(): Unit

  def checkEndpointConnection(): Boolean
  def checkProject(projectName: String): Boolean
  def resourceTypeHeaders: Seq[ResourceType]
  def resourceTypeDetail(resourceTypeName: String): Seq[PropertyDef]
}
