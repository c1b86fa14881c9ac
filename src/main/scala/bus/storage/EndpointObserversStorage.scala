package bus.storage

import bus.models.EndpointObserver
import com.mongodb.casbah.Imports._

object EndpointObserversStorage {
  val coll: MongoCollection = CentralStorage.db("endpointObservers")

  /**
   * A missing id gets a fresh ObjectId here; create copies it onto the observer.
   */
  def toMongo(o: EndpointObserver): MongoDBObject = {
      MongoDBObject(
        "_id" -> o.id.getOrElse(new ObjectId()),
        "endpointUri" -> o.endpointUri,
        "lastRead" -> o.lastRead
      )
  }

  def toObject(mng: MongoDBObject): EndpointObserver = {
    EndpointObserver(
      mng._id,
      mng.get("endpointUri").asInstanceOf[String],
      mng.get("lastRead").asInstanceOf[Long]
    )
  }

  def create(o: EndpointObserver): EndpointObserver = {
    val mng = toMongo(o)
    coll.insert(mng)
    o.copy(id = mng._id)
  }

  // Yields None when nothing matches, otherwise the observer itself (not wrapped in Some)
  def findByName(endpointUri: String) = {
    // Matches on endpointUri; if several documents share it, findOne returns just one.
    coll.findOne(MongoDBObject("endpointUri" -> endpointUri)) match {
      case None => None
      case Some(mng) => EndpointObserver(mng._id, mng.get("endpointUri").toString, mng.get("lastRead").asInstanceOf[Long])
    }
  }

  def update(o: EndpointObserver):EndpointObserver = {
    val query = MongoDBObject("_id" -> o.id.get)
    // Only lastRead is written, and the document is found by _id alone.
    val update = $set("lastRead" -> o.lastRead)
    coll.update(query, update)
    o
  }

  def findByNameOrCreate(endpointUri: String) : EndpointObserver = {
    findByName(endpointUri) match {
      case None =>
        // A new observer starts with lastRead 0 and gets its id when stored.
        create(EndpointObserver(None, endpointUri, 0))
      // findByName returns either None or a bare observer, so this type pattern picks out the
      // found case.
      case c: EndpointObserver =>
        c
    }
  }
}
