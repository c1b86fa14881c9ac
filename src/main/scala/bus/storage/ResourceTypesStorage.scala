/*
 * Converts ResourceType values to and from Mongo documents in the resourceTypes collection and
 * finds them by url and projectName, optionally narrowed by name. createOrUpdate uses the
 * three-key lookup to pick between create and update.
 */
package bus.storage

import bus.models._
import com.mongodb.casbah.Imports._
import org.bson.types.ObjectId

object ResourceTypesStorage extends GenericStorage {

  type T = ResourceType
  override val coll = CentralStorage.db("resourceTypes")

  def toMongo(o: T): DBObject = MongoDBObject(
    "_id" -> getObjectId(o),
    "url" -> o.url,
    "projectName" -> o.projectName,
    "name" -> o.name,
    "propertyDefs" -> o.propertyDefs.map(p => PropertyDefsStorage.toMongo(p)),
    "label" -> o.label)

  /**
   * The stored _id must be an ObjectId and is turned into its hex string; a document without _id
   * throws here.
   */
  def toObject(mng: DBObject): T = ResourceType(
    id = Some(mng._id.get.asInstanceOf[ObjectId].toString),
    url = mng.as[String]("url"),
    projectName = mng.as[String]("projectName"),
    name = mng.as[String]("name"),
    propertyDefs = mng.as[List[DBObject]]("propertyDefs").map(p => PropertyDefsStorage.toObject(p)),
    // a missing label falls back to the name
    label = mng.getAsOrElse[String]("label", mng.as[String]("name")))

  /**
   * Yields an empty list when nothing matches.
   */
  def findByEndpoint(url: String, projectName: String): List[ResourceType] = {
    coll.find(MongoDBObject("url" -> url, "projectName" -> projectName)).toList.map(m => toObject(m))
  }

  def findByKeys(url: String, projectName: String, name: String): Option[ResourceType] = {
    coll.findOne(MongoDBObject("url" -> url, "projectName" -> projectName, "name" -> name)).map(m => toObject(m))
  }

  def createOrUpdate(resourceType: ResourceType): ResourceType = {
    findByKeys(resourceType.url, resourceType.projectName, resourceType.name) match {
      case None => create(resourceType)
      // A match is replaced, keeping its stored id, only if the incoming value has property defs;
      // otherwise the stored value is returned unchanged, so an empty list never erases saved
      // defs.
      case Some(rt: ResourceType) => if (resourceType.propertyDefs.nonEmpty) update(resourceType.copy(id = rt.id)) else rt
    }
  }

}
