package bus.json

import bus.models._
import play.api.libs.functional.syntax._
import play.api.libs.json._

object SyncProfileJson extends GenericJson {
  type T = SyncProfile

  implicit val propertyDefWrites: OWrites[PropertyDef] = PropertyDefJson.writes
  implicit val propertyDefReads: Reads[PropertyDef] = PropertyDefJson.reads

  implicit val enumPairFormat: Format[EnumPair] = (
    (__ \ "normList").format[List[String]] and
      (__ \ "endList").format[List[String]]
    ) (EnumPair.apply _, unlift(EnumPair.unapply))

  implicit val propertyRefWrites: OWrites[PropertyRef] = (
    (__ \ "normPropertyName").write[String] and
      (__ \ "propertyName").write[String] and
      (__ \ "toNormExpr").write[String] and
      (__ \ "toEndExpr").write[String] and
      (__ \ "inBound").write[Boolean] and
      (__ \ "outBound").write[Boolean] and
      (__ \ "priority").write[Int] and
      (__ \ "enumPairs").write[Seq[EnumPair]] and
      (__ \ "hiddenForUi").write[Boolean]
    ) (unlift(PropertyRef.unapply))

  /**
   * Missing fields take the defaults of PropertyRefsStorage.
   */
  implicit val propertyRefReads: Reads[PropertyRef] = (
    (__ \ "normPropertyName").read[String] and
      (__ \ "propertyName").read[String] and
      (__ \ "toNormExpr").readNullable[String].map(_.getOrElse("")) and
      (__ \ "toEndExpr").readNullable[String].map(_.getOrElse("")) and
      (__ \ "inBound").readNullable[Boolean].map(_.getOrElse(true)) and
      (__ \ "outBound").readNullable[Boolean].map(_.getOrElse(true)) and
      (__ \ "priority").readNullable[Int].map(_.getOrElse(0)) and
      (__ \ "enumPairs").readNullable[Seq[EnumPair]].map(_.getOrElse(Nil)) and
      (__ \ "hiddenForUi").readNullable[Boolean].map(_.getOrElse(false))
    ) (PropertyRef.apply _)

  implicit val resourceTypeRefWrites: OWrites[ResourceTypeRef] = (
    (__ \ "endpointUri").write[String] and
      (__ \ "resourceTypeName").write[String] and
      (__ \ "processOriginalResources").write[Boolean] and
      (__ \ "syncHyperlinks").write[Boolean] and
      (__ \ "mainResourceType").write[Boolean] and
      (__ \ "cronExpression").write[String] and
      (__ \ "doStart").write[Boolean] and
      (__ \ "cronExpressionCompleteQuery").write[String] and
      (__ \ "doStartCompleteQuery").write[Boolean] and
      (__ \ "outQuery").write[String] and
      (__ \ "scopeQuery").write[Boolean] and
      (__ \ "propertyRefs").write[Seq[PropertyRef]]
    ) (unlift(ResourceTypeRef.unapply))

  /**
   * Missing fields take the defaults of ResourceTypeRefsStorage.
   */
  implicit val resourceTypeRefReads: Reads[ResourceTypeRef] = (
    (__ \ "endpointUri").read[String] and
      (__ \ "resourceTypeName").read[String] and
      (__ \ "processOriginalResources").readNullable[Boolean].map(_.getOrElse(false)) and
      (__ \ "syncHyperlinks").readNullable[Boolean].map(_.getOrElse(false)) and
      (__ \ "mainResourceType").readNullable[Boolean].map(_.getOrElse(false)) and
      (__ \ "cronExpression").readNullable[String].map(_.getOrElse("")) and
      (__ \ "doStart").readNullable[Boolean].map(_.getOrElse(false)) and
      (__ \ "cronExpressionCompleteQuery").readNullable[String].map(_.getOrElse("")) and
      (__ \ "doStartCompleteQuery").readNullable[Boolean].map(_.getOrElse(false)) and
      (__ \ "outQuery").readNullable[String].map(_.getOrElse("")) and
      (__ \ "scopeQuery").readNullable[Boolean].map(_.getOrElse(true)) and
      (__ \ "propertyRefs").read[Seq[PropertyRef]]
    ) (ResourceTypeRef.apply _)

  implicit val writes: OWrites[SyncProfile] = (
    (__ \ "name").write[String] and
      (__ \ "propertyDefs").write[Seq[PropertyDef]] and
      (__ \ "resourceTypeRefs").write[Seq[ResourceTypeRef]]
    ) (unlift(SyncProfile.unapply))

  implicit val reads: Reads[SyncProfile] = (
    (__ \ "name").read[String] and
      (__ \ "propertyDefs").read[Seq[PropertyDef]] and
      (__ \ "resourceTypeRefs").read[Seq[ResourceTypeRef]]
    ) (SyncProfile.apply _)

  override def toJsValue(doc: SyncProfile): JsValue = Json.toJson(doc)

  override def parse(text: String): SyncProfile = Json.parse(text).as[SyncProfile]
}
