/*
 * Converts Resource values to and from Mongo documents, storing both resource type runs only by
 * their uri. Reading resolves each uri back to a run through the injected BusInstance, and
 * properties are encoded and decoded against the main run's resource type.
 */
package bus.storage

import bus.models._
import bus.run.BusInstance
import com.google.inject.Inject
import com.mongodb.casbah.Imports._

class ResourcesStorage @Inject()(busInstance: BusInstance) {
  def toMongo(res: Resource): DBObject = MongoDBObject(
    "resourceTypeUri" -> res.resourceTypeRun.uri,
    "normResourceId" -> res.normResourceId,
    "properties" -> ResourceStorageHelper.objectPropToMongo(res.properties, res.resourceTypeRun.resourceType),
    "origResourceTypeUri" -> res.changeOrigResourceTypeRun.uri,
    "outOfScope" -> res.outOfScope)

  def toObject(mng: DBObject): Resource = {
    // This run is resolved first because decoding the properties needs its resource type.
    val rtr = busInstance.getResourceTypeRun(mng.as[String]("resourceTypeUri"))
    val rt = rtr.resourceType
    val mngProp: DBObject = mng.get("properties").asInstanceOf[DBObject]
    val properties = ResourceStorageHelper.mongoPropToObjectProp(mngProp, rt)
    Resource(
      resourceTypeRun = rtr,
      normResourceId = mng.as[String]("normResourceId"),
      properties = properties,
      changeOrigResourceTypeRun = busInstance.getResourceTypeRun(mng.as[String]("origResourceTypeUri")),
      outOfScope = mng.as[Boolean]("outOfScope"))
  }
}
