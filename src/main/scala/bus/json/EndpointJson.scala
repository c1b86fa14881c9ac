/*
 * Maps each of Endpoint's nine String fields to a JSON key of the same name. Writes and reads list
 * the keys in one shared order, which must match Endpoint's constructor parameters.
 */
package bus.json

import bus.models.Endpoint
import play.api.libs.json._
import play.api.libs.functional.syntax._

object EndpointJson {
  implicit val resourceTypeWrites = ResourceTypeJson.writes
  /**
   * Every field is written, password included, as a plain JSON string.
   */
  implicit val writes: OWrites[Endpoint] = (
        (JsPath \ "endpointType").write[String] and
          (JsPath \ "endpointId").write[String] and
          (JsPath \ "endpointLabel").write[String] and
          (JsPath \ "projectName").write[String] and
          (JsPath \ "url").write[String] and
          (JsPath \ "username").write[String] and
          (JsPath \ "password").write[String] and
          (JsPath \ "uiStyle").write[String] and
          (JsPath \ "timeZone").write[String]
      ) (unlift(Endpoint.unapply))

  implicit val resourceTypeReads = ResourceTypeJson.reads
  /**
   * Every key is required, and a missing or non-string value makes the read fail.
   */
  implicit val reads: Reads[Endpoint] = (
        (JsPath \ "endpointType").read[String] and
          (JsPath \ "endpointId").read[String] and
          (JsPath \ "endpointLabel").read[String] and
          (JsPath \ "projectName").read[String] and
          (JsPath \ "url").read[String] and
          (JsPath \ "username").read[String] and
          (JsPath \ "password").read[String] and
          (JsPath \ "uiStyle").read[String] and
          (JsPath \ "timeZone").read[String]
      ) (Endpoint.apply _)

}
