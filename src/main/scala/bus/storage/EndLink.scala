/*
 * Stores and reads end links in the "endLinks" MongoDB collection, writing each EndLink field
 * under a document key of the same name, with id as "_id". New records are written through create.
 * createOrUpdateBlind looks up the (normResourceId, role, identifier) triple first and inserts
 * only on a miss. The finders rebuild EndLink values by casting each stored field back to its
 * Scala type.
 */
package bus.storage

import com.mongodb.casbah.Imports._
import org.bson.types.ObjectId

import com.mongodb.casbah.commons.MongoDBObject

case class EndLink(id: ObjectId, normResourceId: ObjectId, role: String, identifier: String, trState: Boolean = false)

object EndLinks {
  val coll = CentralStorage.db("endLinks")

  def create(endLink: EndLink): EndLink = {
    val dbo = MongoDBObject("_id" -> endLink.id, "normResourceId" -> endLink.normResourceId, "role" -> endLink.role, "identifier" -> endLink.identifier, "trState" -> endLink.trState)
    coll.insert(dbo)

    endLink
  }

  /**
   * A match is returned exactly as stored and nothing is written. Only a miss inserts, using a
   * fresh ObjectId and trState false.
   */
  def createOrUpdateBlind(normResourceId: ObjectId, role: String, identifier: String): EndLink = {
    coll.findOne(MongoDBObject("normResourceId" -> normResourceId, "role" -> role, "identifier" -> identifier)) match {
      case None => create(EndLink(new ObjectId, normResourceId, role, identifier, false))
      case Some(mng) =>
        new EndLink(
          mng._id.get.asInstanceOf[ObjectId],
          mng.get("normResourceId").asInstanceOf[ObjectId],
          mng.get("role").asInstanceOf[String],
          identifier = mng.get("identifier").asInstanceOf[String],
          trState = mng.get("trState").asInstanceOf[Boolean])
    }
  }

  def remove(id: ObjectId) = {
    val query = MongoDBObject("_id" -> id)
    // findAndRemove deletes at most one document. The id is returned whether or not anything
    // matched.
    coll.findAndRemove(query)
    id
  }

  def removeForResource(normResourceId: ObjectId) = {
    val query = MongoDBObject("normResourceId" -> normResourceId)
    // Every end link of the resource, not only the first.
    coll.remove(query)
    normResourceId
  }

  def findEndLinksByNormResourceId(normResourceId: ObjectId): List[EndLink] = {
    val query = MongoDBObject("normResourceId" -> normResourceId)

    // toList reads the whole cursor into memory. No match gives Nil.
    for (mng <- coll.find(query).toList) yield {
      new EndLink(
        mng._id.get.asInstanceOf[ObjectId],
        mng.get("normResourceId").asInstanceOf[ObjectId],
        mng.get("role").asInstanceOf[String],
        identifier = mng.get("identifier").asInstanceOf[String],
        trState = mng.get("trState").asInstanceOf[Boolean])
    }
  }

  def findEndLinksByIdentifier(identifier: String): List[EndLink] = {
    val query = MongoDBObject("identifier" -> identifier)

    for (mng <- coll.find(query).toList) yield {
      new EndLink(
        mng._id.get.asInstanceOf[ObjectId],
        mng.get("normResourceId").asInstanceOf[ObjectId],
        mng.get("role").asInstanceOf[String],
        identifier = mng.get("identifier").asInstanceOf[String],
        trState = mng.get("trState").asInstanceOf[Boolean])
    }
  }

  /**
   * normResourceId arrives as a hex string. new ObjectId throws IllegalArgumentException if it is
   * not a valid 24-character hex id.
   */
  def findEndLinksByNormResourceIdAndIdentifier(normResourceId: String, identifier: String): List[EndLink] = {
    val query = MongoDBObject(
      "normResourceId" -> new ObjectId(normResourceId),
      "identifier" -> identifier)

    for (mng <- coll.find(query).toList) yield {
      new EndLink(
        mng._id.get.asInstanceOf[ObjectId],
        mng.get("normResourceId").asInstanceOf[ObjectId],
        mng.get("role").asInstanceOf[String],
        identifier = mng.get("identifier").asInstanceOf[String],
        trState = mng.get("trState").asInstanceOf[Boolean])
    }
  }
}
