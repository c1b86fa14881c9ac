/*
 * Answers index with a redirect to /ui and needs no sign-in.
 */
package controllers

import play.api.mvc._

class Application extends Controller {

  def index() = Action {
    Redirect("/ui")
  }
}
