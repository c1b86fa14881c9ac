/*
 * Play JSON codec for a sync profile and everything nested in it: property definitions from
 * PropertyDefJson, enum pairs, property references and resource type references. Writes emit every
 * field of each case class, while the nested reads require only the identifying fields and default
 * the rest. Each implicit format is declared before the format that uses it, since an object's val
 * read before its initialization would still be null. parse and toJsValue go through the
 * SyncProfile formats, which pull in all the others.
 */
package bus.json

import bus.models._
import play.api.libs.functional.syntax._
import play.api.libs.json._

object SyncProfileJson extends GenericJson {
  type T = SyncProfile

  /**
   * Brings PropertyDefJson's formats into implicit scope for SyncProfile's propertyDefs field.
   */
  implicit val propertyDefWrites: OWrites[PropertyDef] = PropertyDefJson.writes
  implicit val propertyDefReads: Reads[PropertyDef] = PropertyDefJson.reads

  /**
   * Both lists are required when reading and writing; they match EnumPair's List fields.
   */
  implicit val enumPairFormat: Format[EnumPair] = (
    (JsPath \ "normList").format[List[String]] and
      (JsPath \ "endList").format[List[String]]
    ) (EnumPair.apply _, unlift(EnumPair.unapply))

  /**
   * Positional with PropertyRef's constructor; the enumPairs field goes through enumPairFormat.
   */
  implicit val propertyRefWrites: OWrites[PropertyRef] = (
    (JsPath \ "normPropertyName").write[String] and
      (JsPath \ "propertyName").write[String] and
      (JsPath \ "toNormExpr").write[String] and
      (JsPath \ "toEndExpr").write[String] and
      (JsPath \ "inBound").write[Boolean] and
      (JsPath \ "outBound").write[Boolean] and
      (JsPath \ "priority").write[Int] and
      (JsPath \ "enumPairs").write[Seq[EnumPair]] and
      (JsPath \ "hiddenForUi").write[Boolean]
    ) (unlift(PropertyRef.unapply))

  /**
   * Only normPropertyName and propertyName are required; missing expressions are empty and the
   * rest take the defaults of PropertyRefsStorage.
   */
  implicit val propertyRefReads: Reads[PropertyRef] = (
    (JsPath \ "normPropertyName").read[String] and
      (JsPath \ "propertyName").read[String] and
      (JsPath \ "toNormExpr").readNullable[String].map(_.getOrElse("")) and
      (JsPath \ "toEndExpr").readNullable[String].map(_.getOrElse("")) and
      (JsPath \ "inBound").readNullable[Boolean].map(_.getOrElse(true)) and
      (JsPath \ "outBound").readNullable[Boolean].map(_.getOrElse(true)) and
      (JsPath \ "priority").readNullable[Int].map(_.getOrElse(0)) and
      (JsPath \ "enumPairs").readNullable[Seq[EnumPair]].map(_.getOrElse(Nil)) and
      (JsPath \ "hiddenForUi").readNullable[Boolean].map(_.getOrElse(false))
    ) (PropertyRef.apply _)

  /**
   * Writes every field, even empty cron expressions and queries, so reading the output back needs
   * none of the defaults of resourceTypeRefReads.
   */
  implicit val resourceTypeRefWrites: OWrites[ResourceTypeRef] = (
    (JsPath \ "endpointUri").write[String] and
      (JsPath \ "resourceTypeName").write[String] and
      (JsPath \ "processOriginalResources").write[Boolean] and
      (JsPath \ "syncHyperlinks").write[Boolean] and
      (JsPath \ "mainResourceType").write[Boolean] and
      (JsPath \ "cronExpression").write[String] and
      (JsPath \ "doStart").write[Boolean] and
      (JsPath \ "cronExpressionCompleteQuery").write[String] and
      (JsPath \ "doStartCompleteQuery").write[Boolean] and
      (JsPath \ "outQuery").write[String] and
      (JsPath \ "scopeQuery").write[Boolean] and
      (JsPath \ "propertyRefs").write[Seq[PropertyRef]]
    ) (unlift(ResourceTypeRef.unapply))

  /**
   * Only endpointUri, resourceTypeName and propertyRefs are required; the rest take the defaults
   * of ResourceTypeRefsStorage, but a missing doStartCompleteQuery is false here.
   */
  implicit val resourceTypeRefReads: Reads[ResourceTypeRef] = (
    (JsPath \ "endpointUri").read[String] and
      (JsPath \ "resourceTypeName").read[String] and
      (JsPath \ "processOriginalResources").readNullable[Boolean].map(_.getOrElse(false)) and
      (JsPath \ "syncHyperlinks").readNullable[Boolean].map(_.getOrElse(false)) and
      (JsPath \ "mainResourceType").readNullable[Boolean].map(_.getOrElse(false)) and
      (JsPath \ "cronExpression").readNullable[String].map(_.getOrElse("")) and
      (JsPath \ "doStart").readNullable[Boolean].map(_.getOrElse(false)) and
      (JsPath \ "cronExpressionCompleteQuery").readNullable[String].map(_.getOrElse("")) and
      (JsPath \ "doStartCompleteQuery").readNullable[Boolean].map(_.getOrElse(false)) and
      (JsPath \ "outQuery").readNullable[String].map(_.getOrElse("")) and
      (JsPath \ "scopeQuery").readNullable[Boolean].map(_.getOrElse(true)) and
      (JsPath \ "propertyRefs").read[Seq[PropertyRef]]
    ) (ResourceTypeRef.apply _)

  /**
   * All three fields are required on reading, unlike the fields of the nested references.
   */
  implicit val writes: OWrites[SyncProfile] = (
    (JsPath \ "name").write[String] and
      (JsPath \ "propertyDefs").write[Seq[PropertyDef]] and
      (JsPath \ "resourceTypeRefs").write[Seq[ResourceTypeRef]]
    ) (unlift(SyncProfile.unapply))

  implicit val reads: Reads[SyncProfile] = (
    (JsPath \ "name").read[String] and
      (JsPath \ "propertyDefs").read[Seq[PropertyDef]] and
      (JsPath \ "resourceTypeRefs").read[Seq[ResourceTypeRef]]
    ) (SyncProfile.apply _)

  override def toJsValue(doc: SyncProfile): JsValue = Json.toJson(doc)

  /**
   * Throws on malformed text or on any missing required field, including those of nested
   * references.
   */
  override def parse(text: String): SyncProfile = Json.parse(text).as[SyncProfile]
}
