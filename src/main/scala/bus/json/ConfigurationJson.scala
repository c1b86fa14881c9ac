/*
 * Converts Configuration values to and from JSON with Play JSON combinators, handing nested
 * endpoints and sync profiles to the formats in EndpointJson and SyncProfileJson. The reads and
 * writes use the same five keys, so the output of toJsValue can be read back by parse or
 * validateJsValue.
 */
package bus.json

import bus.models._
import play.api.libs.functional.syntax._
import play.api.libs.json._

object ConfigurationJson extends GenericJson {
  type T = Configuration
  implicit val endpointWrites: OWrites[Endpoint] = EndpointJson.writes
  implicit val syncProfileWrites: OWrites[SyncProfile] = SyncProfileJson.writes
  /**
   * When id is None, writeNullable leaves the "id" key out of the object entirely.
   */
  implicit val writes: OWrites[T] = (
    (JsPath \ "id").writeNullable[String] and
      (JsPath \ "name").write[String] and
      (JsPath \ "active").write[Boolean] and
      (JsPath \ "endpoints").write[Seq[Endpoint]] and
      (JsPath \ "syncProfiles").write[Seq[SyncProfile]]
    ) (unlift(Configuration.unapply))
  implicit val endpointReads: Reads[Endpoint] = EndpointJson.reads
  implicit val syncProfileReads: Reads[SyncProfile] = SyncProfileJson.reads
  /**
   * A missing "id" reads as None, but the other four keys are required. The field order must match
   * Configuration.apply.
   */
  implicit val reads: Reads[T] = (
        (JsPath \ "id").readNullable[String] and
        (JsPath \ "name").read[String] and
        (JsPath \ "active").read[Boolean] and
        (JsPath \ "endpoints").read[Seq[Endpoint]] and
        (JsPath \ "syncProfiles").read[Seq[SyncProfile]]
    ) (Configuration.apply _)

  override def toJsValue(doc: T): JsValue = Json.toJson(doc)

  override def parse(text: String): T = Json.parse(text).as[Configuration]

  /**
   * Failures become a RuntimeException carrying the flattened path-to-error map, not a JsError.
   */
  def validateJsValue(js: JsValue):T = {
    val jsr = js.validate[Configuration]
    jsr match {
      case s: JsSuccess[Configuration] => {
        s.get
      }
      case e: JsError => {
        throw new RuntimeException("Config Json was not parsed " + JsError.toFlatJson(e).toString())
      }
    }
  }

}
