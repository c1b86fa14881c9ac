/*
 * Checks a user against a Polarion server through its web-service client. polarionAuthenticate
 * first checks that the server answers, then logs the user in, then requires the configured role,
 * and it stops at the first failure. The factory and session are lazy, are built on first use from
 * BusConfig's URL, and are shared by all three checks.
 */
package controllers

import com.polarion.alm.ws.client.WebServiceFactory

import bus.main.BusConfig
import play.Logger

trait PolarionAuthenticator {

  val polarionUrl: String = BusConfig.polarionAuthenticationServer
  val polarionRole: String = BusConfig.polarionAuthenticationRole

  lazy val factory: WebServiceFactory = {
    val webServiceUrl = polarionUrl + "/polarion/ws/services/"
    new WebServiceFactory(webServiceUrl)
  }
  lazy val session = factory.getSessionService()

  def logIn(username: String, password: String): Boolean = {
    try {
      session.logIn(username, password)
      true
    } catch {
      case e: Exception =>
        Logger.info("Failed to log-in " + username + " to Polarion.", e)
        false
    }
  }

  def checkConnection(): Boolean = {
    try {
      // The value returned by hasSubject is ignored, so only whether the call throws decides
      // reachability.
      session.hasSubject()
      true
    } catch {
      case e: Exception =>
        Logger.info("Failed to connect to Polarion web service, is " + polarionUrl + " down?", e)
        false
    }
  }

  def checkRole(username: String): Boolean = {
    // Unlike the other checks, any exception thrown here is not caught and reaches the caller. A
    // missing role is only logged and returns false.
    val listOfRoles = factory.getSecurityService().getRolesForUser(username, null)
    val hasRole = listOfRoles.contains(polarionRole)
    if (!hasRole) {
      Logger.info(username + " is not allowed to connecto integration platform (required role " + polarionRole + ").")
    }
    hasRole
  }

  def polarionAuthenticate(username: String, password: String): Boolean = {
    checkConnection() && logIn(username, password) && checkRole(username)
  }
}
