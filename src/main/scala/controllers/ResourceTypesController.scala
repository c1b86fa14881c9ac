package controllers

import bus.json.ResourceTypeJson
import bus.storage.ResourceTypesStorage
import play.api.libs.json._
import play.api.mvc._

class ResourceTypesController extends Controller {

  /**
   * The body is a JSON array of resource types; each is created or updated by url, projectName
   * and name, and the stored ones are answered in the same order.
   */
  def update() = AuthAction(parse.json(maxLength = 1024 * 1024 * 15)) { req =>
    try {
      val resourceTypes = req.body.as(Reads.list(ResourceTypeJson.reads))
      Ok(JsArray(resourceTypes.map(rt => ResourceTypeJson.toJsValue(ResourceTypesStorage.createOrUpdate(rt)))))
    } catch {
      case e: JsResultException => BadRequest(e.getMessage)
    }
  }
}
