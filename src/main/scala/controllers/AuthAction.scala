package controllers

import play.api.mvc._
import scala.concurrent.Future
import scala.util.Try
import play.api.libs.Crypto
import play.api.mvc.Results.Unauthorized
import play.api.libs.concurrent.Execution.Implicits.defaultContext

/**
 * Session based authentication action.
 *
 * If the session contains a sessionId that SessionStore still holds, the request is invoked straight
 * away. Otherwise, if the session contains a username and an encrypted password that authenticate,
 * the request is invoked and the resulting session is attached to the response. In all other cases
 * a 401 is returned.
 */
object AuthAction extends ActionBuilder[Request] {

  override def invokeBlock[A](req: Request[A], block: (Request[A]) => Future[Result]): Future[Result] = {

    req.session.get("sessionId").flatMap(SessionStore.getSession) match {
      case None =>
        if (req.session.get("username") != None && req.session.get("password") != None) {
          val password = Try(Crypto.decryptAES(req.session.get("password").get)).toOption
          password.flatMap(p => SessionController.authenticate(AuthMessage(req.session.get("username").get, p, true))) match {
            case None          => Future.successful(Unauthorized)
            case Some(session) => block(req).map(_.withSession(session))
          }
        } else {
          Future.successful(Unauthorized)
        }
      case Some(_) => block(req)
    }
  }
}
