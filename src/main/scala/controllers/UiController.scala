package controllers

import play.api.mvc._

/**
 * The page itself is open, so it can show its sign-in form; its data comes from the JSON routes
 * behind AuthAction.
 */
class UiController extends Controller {

  def index() = Action {
    Ok.sendResource("public/ui.html")
  }
}
