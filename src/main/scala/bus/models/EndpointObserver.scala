package bus.models

import com.mongodb.casbah.Imports._
import com.novus.salat._
import bus.storage.CentralStorage._
import com.novus.salat.global._

/**
 * An endpoint observer
 * @param id a doc ID
 * @param endpointUri the endpoint URI to observe
 * @param lastRead used by the observer: stores the last time the changes feed was read
 */
case class EndpointObserver(id: Option[ObjectId],
                            endpointUri: String,
                            lastRead: Long)
