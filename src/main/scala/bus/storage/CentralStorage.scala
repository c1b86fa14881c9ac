/*
 * Opens one MongoDB client from the mongoDB config block on first access and exposes the
 * configured database.
 */
package bus.storage

import bus.main.BusConfig
import com.mongodb.casbah.Imports._

object CentralStorage {
  val host     = BusConfig.mongoDB.getString("host")
  val port     = BusConfig.mongoDB.getInt("port")
  val database = BusConfig.mongoDB.getString("database")

  val client = MongoClient(host, port)
  val db = client(database)
}

trait MongoInfra {

}
