/*
 * A mutable registry of resource types keyed by resourceTypeUri; ResourceTypeR.resourceType reads
 * it by casting the bus to this trait.
 */
package bus.run

import bus.models.ResourceType

trait ResourceTypeMap {
  var resourceTypeMap: Map[String, ResourceType] = Map()

  def addResourceType(resourceType: ResourceType): ResourceType = {
    // A later type with the same uri replaces the earlier entry.
    resourceTypeMap += resourceType.resourceTypeUri -> resourceType
    resourceType
  }

  def getResourceType(uri: String): ResourceType =
    // Unknown uris throw; ResMessageJsonParser.readProperties catches this and then reads values
    // untyped.
    resourceTypeMap.getOrElse(uri, throw new NoSuchElementException(s"Resource type $uri is not stored"))

  def resourceTypesList: List[ResourceType] = resourceTypeMap.values.toList

  def clearResourceTypeMap() = resourceTypeMap = Map()
}
