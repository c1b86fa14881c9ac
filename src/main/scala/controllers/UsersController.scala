/*
 * Lists the stored users as JSON and replaces them from a JSON body, both behind AuthAction. A
 * body that does not read as users yields 400 with the parse error.
 */
package controllers

import bus.json.UserJson
import bus.storage.UsersStorage
import play.api.libs.json.JsResultException
import play.api.mvc._

class UsersController extends Controller {

  def index() = AuthAction {
    Ok(UserJson.toJsonAll(UsersStorage.findAll))
  }

  /**
   * Replaces the stored users by the body's {"users":[{username,password}]}.
   */
  def save() = AuthAction(parse.json) { req =>
    try {
      // The answer is built from what saveAll returns, not from the request body.
      Ok(UserJson.toJsonAll(UsersStorage.saveAll(UserJson.parseJsAll(req.body))))
    } catch {
      case e: JsResultException => BadRequest(e.getMessage)
    }
  }
}
