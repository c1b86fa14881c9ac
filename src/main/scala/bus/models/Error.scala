package bus.models

import com.mongodb.casbah.Imports._
import com.novus.salat._
import bus.storage.CentralStorage._
import com.novus.salat.global._

/**
 * @param fieldName the field name
 * @param message a parsable message sent to the user
 */
case class Error(fieldName: String,
				 message: String)
