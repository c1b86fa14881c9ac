/*
 * Contract of a JSON codec: fix T, parse text into it, turn it into JsValue.
 */
package bus.json

import play.api.libs.json.JsValue

trait GenericJson {
  type T

  def toJsValue(doc: T): JsValue

  def parse(text: String): T
}
