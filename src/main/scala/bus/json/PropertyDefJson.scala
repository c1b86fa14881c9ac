/*
 * Play JSON codec for PropertyDef and its enumeration values. Writes emit every field, while reads
 * fill each absent field with the same value the PropertyDef constructor defaults to, so a
 * document holding only a name parses into a complete definition.
 */
package bus.json

import bus.models.{EnumValueDef, PropType, PropertyDef}
import play.api.libs.functional.syntax._
import play.api.libs.json._

object PropertyDefJson extends GenericJson {
  type T = PropertyDef

  /**
   * Both keys are required in either direction; the format is implicit so the enumValueDefs field
   * below picks it up for writing and reading.
   */
  implicit val enumValueDefFormat: Format[EnumValueDef] = (
    (JsPath \ "value").format[String] and
      (JsPath \ "label").format[String]
    ) (EnumValueDef.apply _, unlift(EnumValueDef.unapply))

  /**
   * The fields must stay in the order of the PropertyDef constructor, because
   * unlift(PropertyDef.unapply) hands them over as a positional tuple.
   */
  implicit val writes: OWrites[PropertyDef] = (
    (JsPath \ "name").write[String] and
      (JsPath \ "dataType").write[String] and
      (JsPath \ "identifier").write[Boolean] and
      (JsPath \ "normalize").write[Boolean] and
      (JsPath \ "computed").write[Boolean] and
      (JsPath \ "canWrite").write[Boolean] and
      (JsPath \ "canRead").write[Boolean] and
      (JsPath \ "label").write[String] and
      (JsPath \ "enumValueDefs").write[Seq[EnumValueDef]]
    ) (unlift(PropertyDef.unapply))

  /**
   * Only name is required; the rest take the defaults of PropertyDef.
   */
  implicit val reads: Reads[PropertyDef] = (
    (JsPath \ "name").read[String] and
      (JsPath \ "dataType").readNullable[String].map(_.getOrElse(PropType.STRING)) and
      (JsPath \ "identifier").readNullable[Boolean].map(_.getOrElse(false)) and
      (JsPath \ "normalize").readNullable[Boolean].map(_.getOrElse(true)) and
      (JsPath \ "computed").readNullable[Boolean].map(_.getOrElse(false)) and
      (JsPath \ "canWrite").readNullable[Boolean].map(_.getOrElse(true)) and
      (JsPath \ "canRead").readNullable[Boolean].map(_.getOrElse(true)) and
      (JsPath \ "label").readNullable[String].map(_.getOrElse("")) and
      (JsPath \ "enumValueDefs").readNullable[Seq[EnumValueDef]].map(_.getOrElse(Nil))
    ) (PropertyDef.apply _)

  override def toJsValue(doc: PropertyDef): JsValue = Json.toJson(doc)

  /**
   * Throws on malformed text or a missing name, since as raises JsResultException when the read
   * fails.
   */
  override def parse(text: String): PropertyDef = Json.parse(text).as[PropertyDef]
}
