/*
 * Builder that collects property definitions for one resource type of an endpoint. model combines
 * them with the endpoint's url and project name into a ResourceType with no id.
 */
package bus.dsl

import bus.models.{EnumValueDef, PropType, PropertyDef, ResourceType}

class DslResourceType(dslEndpoint: DslEndpoint, name: String) {

  var propertyDefs = List[PropertyDef]()

  /**
   * With the defaults, this creates a string property that is normalized but is not an identifier,
   * computed, readable or writable. Each call appends, so duplicate names are kept.
   */
  def property(name: String, dataType: String = PropType.STRING,
               identifier: Boolean = false,
               normalize: Boolean = true,
               computed: Boolean = false,
               canWrite: Boolean = false,
               canRead: Boolean = false,
               label: String = "",
               enumValueDefs: List[EnumValueDef] = Nil
              ): PropertyDef = {
    val p = PropertyDef(name, dataType, identifier = identifier, normalize = normalize, computed = computed, canWrite = canWrite, canRead = canRead, label = label, enumValueDefs = enumValueDefs)
    propertyDefs = propertyDefs :+ p
    p
  }

  def propertyDef(propertyDef: PropertyDef): PropertyDef = {
    propertyDefs = propertyDefs :+ propertyDef
    propertyDef
  }

  def model: ResourceType = ResourceType(None, dslEndpoint.url, dslEndpoint.projectName, name, propertyDefs)

}
