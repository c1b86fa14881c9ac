package bus.storage

import com.mongodb.casbah.Imports._
import org.bson.types.ObjectId
import bus.models.GenericDoc

trait GenericStorage {
  type T <: GenericDoc
  // Abstract member to determine MongoCollection.
  val coll: MongoCollection

  // Converts the case class to a DBObject.
  def toMongo(o: T): DBObject

  // Converts a DBObject to the case class.
  def toObject(mng: DBObject): T

  // Returns the existing id of the document, or a new ObjectId if it has none.
  def getObjectId(o: T) = {
    o.id match {
      case Some(x) => x
      case None => new ObjectId()
    }
  }

  // Persist document.
  def create(o: T): T = {
    val mng = toMongo(o)
    coll.insert(mng)
    // Reading back from mng gives the result the _id chosen by getObjectId, which o lacks when it
    // was new.
    toObject(mng)
  }

  // Update document.
  def update(o: T): T = {
    // o.id.get throws when o has no id, so only stored documents can be updated.
    val query = MongoDBObject("_id" -> new ObjectId(o.id.get))
    // Without _id and operators, the update replaces every other stored field.
    val update = toMongo(o) - "_id"

    coll.update(query, update)
    o
  }

  // Delete document.
  def delete(o: T) = {
    val query = MongoDBObject("_id" -> new ObjectId(o.id.get))

    coll.remove(query)
  }

  // Find a document by id.
  def findById(id:String): Option[T] = {
    coll.findOne(MongoDBObject("_id" -> new ObjectId(id))) map (toObject(_))
  }

  // Find all documents.
  def findAll = {
    coll.find.toList map (toObject(_))
  }

}
