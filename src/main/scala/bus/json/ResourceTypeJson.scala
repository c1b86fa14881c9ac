/*
 * Play JSON codec for ResourceType that reuses PropertyDefJson's formats for the nested
 * definitions. The id is optional both ways, so a type without an id is written without that key.
 */
package bus.json

import bus.models.{PropertyDef, ResourceType}
import play.api.libs.functional.syntax._
import play.api.libs.json._

object ResourceTypeJson extends GenericJson {
  type T = ResourceType

  /**
   * Implicit here so the Seq[PropertyDef] field in the builders below resolves to
   * PropertyDefJson's formats.
   */
  implicit val propertyDefWrites: OWrites[PropertyDef] = PropertyDefJson.writes
  implicit val propertyDefReads: Reads[PropertyDef] = PropertyDefJson.reads

  implicit val writes: OWrites[ResourceType] = (
    (JsPath \ "id").writeNullable[String] and
      (JsPath \ "url").write[String] and
      (JsPath \ "projectName").write[String] and
      (JsPath \ "name").write[String] and
      (JsPath \ "propertyDefs").write[Seq[PropertyDef]] and
      (JsPath \ "label").write[String]
    ) (unlift(ResourceType.unapply))

  /**
   * url, projectName and name are required; missing propertyDefs read as empty and a missing label
   * as "".
   */
  implicit val reads: Reads[ResourceType] = (
    (JsPath \ "id").readNullable[String] and
      (JsPath \ "url").read[String] and
      (JsPath \ "projectName").read[String] and
      (JsPath \ "name").read[String] and
      (JsPath \ "propertyDefs").readNullable[Seq[PropertyDef]].map(_.getOrElse(Nil)) and
      (JsPath \ "label").readNullable[String].map(_.getOrElse(""))
    ) (ResourceType.apply _)

  override def toJsValue(doc: ResourceType): JsValue = Json.toJson(doc)

  override def parse(text: String): ResourceType = Json.parse(text).as[ResourceType]
}
