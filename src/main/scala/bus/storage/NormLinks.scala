/*
 * Keeps role-labelled links between resources in the Mongo collection "normLinks", one document
 * per link keyed by the link's normLinkId. create writes a link, the find methods turn documents
 * back into Link values through mongoToLink, and findOrCreateByNormResourceIdsAndRole looks up a
 * link by its source, target and role before inserting a new one.
 */
package bus.storage

import bus.storage.CentralStorage._
import com.mongodb.casbah.Imports._
import bus.models.Link
import org.bson.types.ObjectId

object NormLinks {

  val coll = db("normLinks")

  /**
   * Every id string must be a valid hex ObjectId, or the ObjectId constructor throws before
   * anything is inserted; the link passed in is returned as it is.
   */
  def create(fromResourceId:String, link: Link) = {
    val dbo = MongoDBObject("_id" -> new ObjectId(link.normLinkId),
      "fromResourceId" -> new ObjectId(fromResourceId),
      "toResourceId" -> new ObjectId(link.toResourceId),
      "role" -> link.role)

    coll.insert(dbo)
    link
  }

  def mongoToLink(mng: DBObject): Link = {
    // The stored fromResourceId is not carried into the Link, so it is fixed only by the query
    // used to fetch the link.
    new Link(mng._id.get.toString, mng.get("toResourceId").toString, mng.get("role").asInstanceOf[String], null, true)
  }

  def findById(id: ObjectId): Link = {
    coll.findOne(MongoDBObject("_id" -> id)) match {
      // A missing id raises an exception instead of giving an empty result.
      case None => throw new RuntimeException(s"Mongo document $id was not find")
      case Some(mng) => mongoToLink(mng)
    }
  }

  def findByFromResourceId(fromResourceId: ObjectId): List[Link] = {
    coll.find(MongoDBObject("fromResourceId" -> fromResourceId)).toList.map { mng =>
      mongoToLink(mng)
    }
  }

  def findOrCreateByNormResourceIdsAndRole(fromResourceId:String, toResourceId: String, role: String):Link = {
    coll.findOne(MongoDBObject("fromResourceId" -> new ObjectId(fromResourceId),"toResourceId" -> new ObjectId(toResourceId), "role" -> role)) match {
      case None => {
        // The fresh ObjectId becomes both this link's id and the stored _id.
        val link = new Link(new ObjectId().toString, toResourceId.toString, role,null, true)
        create(fromResourceId, link)
        link
      }
      case Some(mng) => mongoToLink(mng)
    }
  }

}
