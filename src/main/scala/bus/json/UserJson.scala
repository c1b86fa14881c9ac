/*
 * Maps User to and from Play JSON as username and password fields, either singly or as a list
 * under a "users" key. Reading goes through userReads and writing through userWrites.
 */
package bus.json

import play.api.libs.json._

import bus.models.User

object UserJson {
  implicit val userWrites = new Writes[User] {
    def writes(o: User): JsObject = JsObject(Seq(
      "username" -> JsString(o.username),
      "password" -> JsString(o.passwordInt)))
  }

  def toJsValue(o: User): JsValue = Json.toJson(o)

  def toJson(jsValue: JsValue): String = {
    Json.prettyPrint(jsValue)
  }

  def toJsonAll(users: List[User]): JsValue = {
    Json.toJson(JsObject(Seq(
      "users" -> JsArray(users.map { f => toJsValue(f) }))))
  }

  // Json deserialization
  implicit val userReads = new Reads[User] {
    // Reading never yields a JsError: a missing or non-string field makes as[String] throw
    // instead, and the id is always None.
    def reads(json: JsValue): JsResult[User] = JsSuccess(User(
      None,
      (json \ "username").as[String],
      (json \ "password").as[String]))
  }

  def parseJsValue(jsValue: JsValue): User = {
    jsValue.as[User]
  }

  def parseJsAll(jsValue: JsValue): List[User] = {
    (jsValue \ "users").as[List[User]]
  }

  def parseJson(json: String): User = {
    Json.parse(json).as[User]
  }
}
