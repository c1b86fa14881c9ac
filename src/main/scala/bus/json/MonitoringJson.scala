/*
 * Builds Play JSON for a monitoring configuration tree. monConfigWrites writes the config and,
 * through Json.toJson, each endpoint with monEndpointWrites, which in turn writes each channel
 * with monChannelWrites. Each Writes is declared after the ones it relies on. toJsValue produces
 * the tree and toJson pretty-prints it to a string.
 */
package bus.json

import bus.mon.{ MonChannel, MonConfig, MonEndpoint }
import play.api.libs.json._

object MonitoringJson {

  implicit val monChannelWrites = new Writes[MonChannel] {
    def writes(ch: MonChannel): JsObject =
      JsObject(Seq(
        "resourceTypeName" -> JsString(ch.resourceTypeName),
        "name" -> JsString(ch.name),
        "outgoingNumber" -> JsNumber(ch.outgoingNumber),
        "incomingNumber" -> JsNumber(ch.incomingNumber)))
  }

  implicit val monEndpointWrites = new Writes[MonEndpoint] {
    def writes(o: MonEndpoint): JsObject =
      JsObject(Seq(
        "endpointType" -> JsString(o.endpointType),
        "endpointName" -> JsString(o.endpointId),
        "endpointLabel" -> JsString(if (o.endpointLabel != null && o.endpointLabel != "") o.endpointLabel else o.endpointId),
        "projectName" -> JsString(o.projectName),
        "isNormalized" -> JsBoolean(o.isNormalized),
        "url" -> JsString(o.url),
        "monChannels" -> JsArray(o.monChannels.map { r => Json.toJson(r) })))
  }

  implicit val monConfigWrites = new Writes[MonConfig] {
    def writes(o: MonConfig): JsObject =
      JsObject(Seq(
        "id" -> JsString(o.id.toString),
        "name" -> JsString(o.name),
        "active" -> JsBoolean(o.active),
        "monEndpoints" -> JsArray(o.monEndpoints.map { p => Json.toJson(p) })))
  }

  def toJsValue(o: MonConfig): JsValue = Json.toJson(o)

  def toJson(jsValue: JsValue): String = {
    Json.prettyPrint(jsValue)
  }
}
