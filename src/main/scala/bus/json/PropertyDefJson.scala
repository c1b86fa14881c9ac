package bus.json

import bus.models.{EnumValueDef, PropType, PropertyDef}
import play.api.libs.functional.syntax._
import play.api.libs.json._

object PropertyDefJson extends GenericJson {
  type T = PropertyDef

  implicit val enumValueDefFormat: Format[EnumValueDef] = (
    (__ \ "value").format[String] and
      (__ \ "label").format[String]
    ) (EnumValueDef.apply _, unlift(EnumValueDef.unapply))

  implicit val writes: OWrites[PropertyDef] = (
    (__ \ "name").write[String] and
      (__ \ "dataType").write[String] and
      (__ \ "identifier").write[Boolean] and
      (__ \ "normalize").write[Boolean] and
      (__ \ "computed").write[Boolean] and
      (__ \ "canWrite").write[Boolean] and
      (__ \ "canRead").write[Boolean] and
      (__ \ "label").write[String] and
      (__ \ "enumValueDefs").write[Seq[EnumValueDef]]
    ) (unlift(PropertyDef.unapply))

  /**
   * Only name is required; the rest take the defaults of PropertyDefsStorage.
   */
  implicit val reads: Reads[PropertyDef] = (
    (__ \ "name").read[String] and
      (__ \ "dataType").readNullable[String].map(_.getOrElse(PropType.STRING)) and
      (__ \ "identifier").readNullable[Boolean].map(_.getOrElse(false)) and
      (__ \ "normalize").readNullable[Boolean].map(_.getOrElse(true)) and
      (__ \ "computed").readNullable[Boolean].map(_.getOrElse(false)) and
      (__ \ "canWrite").readNullable[Boolean].map(_.getOrElse(true)) and
      (__ \ "canRead").readNullable[Boolean].map(_.getOrElse(true)) and
      (__ \ "label").readNullable[String].map(_.getOrElse("")) and
      (__ \ "enumValueDefs").readNullable[Seq[EnumValueDef]].map(_.getOrElse(Nil))
    ) (PropertyDef.apply _)

  override def toJsValue(doc: PropertyDef): JsValue = Json.toJson(doc)

  override def parse(text: String): PropertyDef = Json.parse(text).as[PropertyDef]
}
