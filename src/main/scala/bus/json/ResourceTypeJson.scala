package bus.json

import bus.models.{PropertyDef, ResourceType}
import play.api.libs.functional.syntax._
import play.api.libs.json._

object ResourceTypeJson extends GenericJson {
  type T = ResourceType

  implicit val propertyDefWrites: OWrites[PropertyDef] = PropertyDefJson.writes
  implicit val propertyDefReads: Reads[PropertyDef] = PropertyDefJson.reads

  implicit val writes: OWrites[ResourceType] = (
    (__ \ "id").writeNullable[String] and
      (__ \ "url").write[String] and
      (__ \ "projectName").write[String] and
      (__ \ "name").write[String] and
      (__ \ "propertyDefs").write[Seq[PropertyDef]] and
      (__ \ "label").write[String]
    ) (unlift(ResourceType.unapply))

  implicit val reads: Reads[ResourceType] = (
    (__ \ "id").readNullable[String] and
      (__ \ "url").read[String] and
      (__ \ "projectName").read[String] and
      (__ \ "name").read[String] and
      (__ \ "propertyDefs").readNullable[Seq[PropertyDef]].map(_.getOrElse(Nil)) and
      (__ \ "label").readNullable[String].map(_.getOrElse(""))
    ) (ResourceType.apply _)

  override def toJsValue(doc: ResourceType): JsValue = Json.toJson(doc)

  override def parse(text: String): ResourceType = Json.parse(text).as[ResourceType]
}
