/*
 * Registry of resource type runs keyed by uri; adding a run whose uri is already present replaces
 * the earlier entry.
 */
package bus.run

trait ResourceTypeRunMap {
  var resourceTypeRunMap: Map[String, ResourceTypeRun] = Map()

  def addResourceTypeRun(resourceTypeRun: ResourceTypeRun): ResourceTypeRun = {
    resourceTypeRunMap += resourceTypeRun.uri -> resourceTypeRun
    return resourceTypeRun
  }

  def getResourceTypeRun(rtrUri: String): ResourceTypeRun = {
    // An unknown uri throws NoSuchElementException instead of returning null.
    return resourceTypeRunMap.getOrElse(rtrUri, throw new NoSuchElementException("the list of referenced resourceType " + rtrUri + " is empty"))
  }

  def resourceTypeRunList: List[ResourceTypeRun] = resourceTypeRunMap.values.toList

  def resetResourceTypeRunMap() = resourceTypeRunMap = Map()

}
