/*
 * Maps Endpoint values to Mongo documents and back, keeping the password AES-encrypted with the
 * configured play.crypto.secret and then Base64-encoded in storage. The configuration and the
 * Crypto instance are built once, when the object is first used, and both conversions share them.
 */
package bus.storage

import bus.models.Endpoint
import bus.utils.Base64._
import com.mongodb.casbah.Imports._
import play.api.libs.Crypto
import play.api.libs.CryptoConfig
import play.api.Configuration
import play.api.Environment

object EndpointsStorage {

  val env = Environment.simple()
  val config = Configuration.load(env)
  /**
   * Without this key the object cannot be initialized, so neither conversion can run.
   */
  val secret = config.getString("play.crypto.secret").getOrElse(throw new RuntimeException("play.crypto.secret not defined in application.conf"))

  val crypto = new Crypto(new CryptoConfig(secret))

  /**
   * The password is encrypted first and the ciphertext string's bytes are then Base64-encoded, so
   * toObject must decode before it decrypts.
   */
  def toMongo(o: Endpoint): DBObject = {
    MongoDBObject(
      "endpointType" -> o.endpointType,
      "endpointId" -> o.endpointId,
      "endpointLabel" -> o.endpointLabel,
      "projectName" -> o.projectName,
      "url" -> o.url,
      "username" -> o.username,
      "password" -> encode(crypto.encryptAES(o.password).getBytes),
      "uiStyle" -> o.uiStyle,
      "timeZone" -> o.timeZone
    )
  }

  def toObject(mng: DBObject): Endpoint = {
    // Fields read with as must be present; label, password, uiStyle and timeZone fall back to
    // defaults instead.
    val endpointType = mng.as[String]("endpointType")
    val endpointId = mng.as[String]("endpointId")
    val endpointLabel = mng.getAsOrElse[String]("endpointLabel", "")
    val projectName = mng.as[String]("projectName")
    val url = mng.as[String]("url")
    val username = mng.as[String]("username")
    val password = mng.getAsOrElse[String]("password", "")
    // An absent or empty password skips decryption and stays empty, while a failure to decode or
    // decrypt is rethrown as a RuntimeException that carries the cause's message.
    val decryptedPassword = if (password == "") "" else {
      try {
        val decoded = new String(decode(password))
        crypto.decryptAES(decoded)
      } catch {
        case exc: Exception => throw new RuntimeException(s"endpoint password is not decrypt ${exc.getMessage}")
      }
    }
    val uiStyle = mng.getAsOrElse[String]("uiStyle", "ep-color-1")
    val timeZone = mng.getAsOrElse[String]("timeZone", "")

    Endpoint(endpointType, endpointId, endpointLabel, projectName, url, username, decryptedPassword, uiStyle, timeZone)
  }
}
