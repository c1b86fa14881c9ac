/*
 * A property's definition; PropertyDefJson's reads fill absent fields with these same defaults.
 */
package bus.models

/**
 * A property of a resource type.
 */
case class PropertyDef(name: String,
                       dataType: String = PropType.STRING,
                       identifier: Boolean = false,
                       normalize: Boolean = true,
                       computed: Boolean = false,
                       canWrite: Boolean = true,
                       canRead: Boolean = true,
                       label: String = "",
                       enumValueDefs: Seq[EnumValueDef] = Nil) {

  /**
   * Falls back to the name when label is null or empty, e.g. name status with label "" gives
   * status.
   */
  def labelCalculated: String = if (label == null || label.isEmpty) name else label
}
