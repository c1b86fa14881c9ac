/*
 * Stores NormResource objects in the Mongo collection "normResources" as one document each. Every
 * version is embedded as a sub-document, and ResourcesStorage converts the versions in both
 * directions.
 */
package bus.storage

import bus.storage.CentralStorage._
import com.mongodb.casbah.Imports._
import bus.models.{Resource, NormResource}
import bus.run.BusInstance
import com.google.inject.{Inject, Singleton}

@Singleton
class NormResourcesStorage @Inject() (busInstance: BusInstance) extends GenericStorage {

  type T = NormResource

  val coll = db("normResources")
  /**
   * Built with the same busInstance so embedded versions use the same conversions as standalone
   * resources.
   */
  val resourcesStorage = new ResourcesStorage(busInstance)

  def toMongo(o: NormResource) = {
    MongoDBObject("_id" -> getObjectId(o),
      "normResourceTypeName" -> o.normResourceTypeName,
      "originalResourceTypeUri" -> o.originalResourceTypeUri,
      "versions" -> o.versions.map(res => resourcesStorage.toMongo(res)),
      "modifiedAt" -> o.modifiedAt)
  }

  def toObject(mng: DBObject): NormResource = {
    // as throws if "versions" is absent or not a list, so every stored document needs that field.
    val mList = mng.as[List[DBObject]]("versions")
    val versions = mList map { mngResource =>
      resourcesStorage.toObject(mngResource)
    }

    new NormResource(Some(mng._id.get.toString),
      mng.as[String]("normResourceTypeName"),
      mng.as[String]("originalResourceTypeUri"),
      versions,
      mng.as[Long]("modifiedAt"))
  }

  def findByResourceTypeRunUri(resourceTypeRunUri: String):List[NormResource] = {
    // Returns an empty list when no document has this originalResourceTypeUri.
    coll.find(MongoDBObject("originalResourceTypeUri" -> resourceTypeRunUri)).toList.map { mng => toObject(mng)}
  }

}
