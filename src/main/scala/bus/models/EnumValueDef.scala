/*
 * One allowed value of an enumeration property and its display label.
 */
package bus.models

case class EnumValueDef(value: String, label: String)
