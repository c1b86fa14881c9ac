package bus.models

import com.mongodb.casbah.Imports._
import com.novus.salat._
import bus.storage.CentralStorage._
import com.novus.salat.global._

/**
 * An endpoint authentication description
 * @param username the username used by the bus to authenticate to the endpoint URI
 * @param password the password
 */
case class EndpointAuth(username: String, password: String)
