/*
 * Converts a SyncProfile to and from a Mongo document, passing each property def and resource type
 * ref to its own converter; toObject fills the constructor by position.
 */
package bus.storage

import bus.models.SyncProfile
import com.mongodb.casbah.Imports._

object SyncProfilesStorage {

  def toMongo(o: SyncProfile): DBObject = MongoDBObject(
    "name" -> o.name,
    "propertyDefs" -> o.propertyDefs.map(p => PropertyDefsStorage.toMongo(p)),
    "resourceTypeRefs" -> o.resourceTypeRefs.map(r => ResourceTypeRefsStorage.toMongo(r)))

  def toObject(mng: DBObject): SyncProfile = SyncProfile(
    mng.as[String]("name"),
    mng.as[List[DBObject]]("propertyDefs").map(p => PropertyDefsStorage.toObject(p)),
    mng.as[List[DBObject]]("resourceTypeRefs").map(r => ResourceTypeRefsStorage.toObject(r)))

}
