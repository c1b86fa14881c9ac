/*
 * Builder for a sync profile. Property definitions and resource-type mappings accumulate in
 * declaration order, and model() combines them with the profile name into a SyncProfile.
 */
package bus.dsl

import bus.models.{PropType, PropertyDef, ResourceTypeRef, SyncProfile}

class DslNormalized(name: String) {

  val normProject = "normalized"

  var propertyDefs = List[PropertyDef]()

  var resourceTypeRefs = List[ResourceTypeRef]()

  def property(name: String, dataType: String = PropType.STRING): PropertyDef = {
    val p = PropertyDef(name, dataType)
    propertyDefs = propertyDefs :+ p
    p
  }

  def propertyDef(propertyDef: PropertyDef): PropertyDef = {
    propertyDefs = propertyDefs :+ propertyDef
    propertyDef
  }

  /**
   * The mapping block runs first, so its settings are part of the ResourceTypeRef that is stored
   * and returned.
   */
  def mapping(endpointType: String, endpointName: String, projectName: String, name: String)(blk: DslMapping => Unit = { _ => None }): ResourceTypeRef = {
    val dslMapping = new DslMapping(endpointType, endpointName, projectName, name)
    blk(dslMapping)
    val resourceTypeRef = dslMapping.model
    resourceTypeRefs = resourceTypeRefs :+ resourceTypeRef
    resourceTypeRef
  }

  def mappingPolarion(endpointName: String, projectName: String, name: String)(blk: DslMapping => Unit = { _ => None }): ResourceTypeRef = {
    mapping("polarionws", endpointName, projectName, name)(blk)
  }

  /**
   * Reads the lists at call time. Properties or mappings added later are not in a result already
   * returned.
   */
  def model(): SyncProfile = {
    SyncProfile(name, propertyDefs, resourceTypeRefs)
  }
}
