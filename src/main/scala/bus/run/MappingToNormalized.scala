/*
 * Holds two-way property bindings between a resource type and its normalized type, each pairing a
 * target name with a conversion defaulting to identity.
 */
package bus.run

case class MappingTarget(propName: String, f: Any => Any)

class MappingToNormalized(val busInstance: BusInstance, val resourceTypeRun: ResourceTypeRun, val normalizedTypeRun: ResourceTypeRun) {

  var mapToNorm: Map[String, MappingTarget] = Map()
  var mapFromNorm: Map[String, MappingTarget] = Map()

  def bind(propertyName: String, normPropertyName: String, toNormExpr: (Any) => Any = { x => x }, toEndExpr: (Any) => Any = { x => x}) = {

    // Rebinding a name replaces its earlier mapping in that direction.
    mapToNorm += propertyName -> MappingTarget(normPropertyName, toNormExpr)
    mapFromNorm += normPropertyName -> MappingTarget(propertyName, toEndExpr)
  }

}
