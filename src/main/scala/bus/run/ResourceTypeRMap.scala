/*
 * Keeps a mutable registry of ResourceTypeR values keyed by their uri, where adding one replaces
 * any earlier entry with that uri.
 */
package bus.run

trait ResourceTypeRMap {
  var resourceTypeRMap: Map[String, ResourceTypeR] = Map()

  def addResourceTypeR(resourceTypeR: ResourceTypeR): ResourceTypeR = {
    resourceTypeRMap += resourceTypeR.uri -> resourceTypeR
    resourceTypeR
  }

  def clearResourceTypeRMap() = resourceTypeRMap = Map()
}
