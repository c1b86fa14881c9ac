/*
 * Handles JSON logins by checking the credentials against UsersStorage or polarionAuthenticate and
 * storing them in SessionStore. The client gets a Play session cookie keyed by the sessionId, and
 * logout deletes the stored entry and clears the cookie.
 */
package controllers

import play.api._
import play.api.mvc._
import play.api.libs.functional.syntax._
import play.api.libs.Crypto
import play.api.libs.json._
import play.api.libs.json.Reads._
import play.api.Play.current

import bus.storage._

case class AuthMessage(username: String, password: String, rememberme: Boolean)

class SessionController extends Controller {
  /**
   * All three fields are required, so a missing or mistyped field makes validate return JsError,
   * which login logs and answers with 401.
   */
  implicit val authMessageReads: Reads[AuthMessage] = (
    (JsPath \ "username").read[String] and
    (JsPath \ "password").read[String] and
    (JsPath \ "rememberme").read[Boolean]
  )(AuthMessage.apply _)

  def login() = Action(parse.json) { req =>
    val result = req.body.validate[AuthMessage]
    val authMessageOpt = result match {
      case s: JsSuccess[AuthMessage] => Some(s.get)
      case e: JsError => {
        Logger.error(e.toString())
        None
      }
    }

    val sessionOpt = authMessageOpt match {
      case None => None
      case Some(am) => SessionController.authenticate(am)
    }

    sessionOpt match {
      case Some(_session) => Ok("Logged-in").withSession(_session)
      case None => Unauthorized
    }
  }

  def logout() = Action { req =>
    // Deletion runs only when the cookie holds a sessionId. withNewSession clears the cookie
    // either way.
    req.session.get("sessionId").foreach(SessionStore.deleteSession)
    Ok("Logged-out").withNewSession
  }

  def test() = AuthAction { req =>
    Ok("Test response")
  }
}

object SessionController extends PolarionAuthenticator {
  def authenticate(am: AuthMessage): Option[Session] = {
    // polarionAuth is called only when UsersStorage rejects the pair.
    if (!UsersStorage.authenticate(am.username, am.password) && !polarionAuth(am.username, am.password))
      return None

    val internalSession = Map("username"->am.username, "password"->am.password)
    val sessionId = SessionStore.createSession(internalSession)

    // With rememberme set, the cookie also carries the username and the AES-encrypted password.
    if (am.rememberme) Some(Session(Map("sessionId"->sessionId, "username"->am.username, "password"->Crypto.encryptAES(am.password))))
    else Some(Session(Map("sessionId"->sessionId)))
  }

  def polarionAuth(username: String, password: String): Boolean = polarionAuthenticate(username, password)
}
