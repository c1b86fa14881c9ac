/*
 * Stores EndResource records in the "endResources" MongoDB collection, converting them to and from
 * documents and creating, updating and looking them up. Each record ties a normalized resource id
 * to one end point and project through the end point's own identifier. toMongo and toObject are
 * the two mappings, and every reader below builds its results through toObject.
 */
package bus.storage

import java.util.Date

import bus.models.{EndResource, Resource}
import com.mongodb.casbah.Imports._
import org.bson.types.ObjectId

object EndResourcesStorage extends GenericStorage {

  override type T = EndResource
  override val coll: MongoCollection = CentralStorage.db("endResources")

  /**
   * A record read back without "endPointState" counts as READY.
   */
  override def toMongo(o: T): DBObject = {
     // normResourceId is stored as an ObjectId, so it must be a valid ObjectId hex string or the
     // constructor throws.
     MongoDBObject(
       "_id" -> getObjectId(o),
       "normResourceId" -> new ObjectId(o.normResourceId),
       "endPointName" -> o.endPointName,
       "projectName" -> o.projectName,
       "projectResourceIdentifier" -> o.projectResourceIdentifier,
       "modifiedAt" -> o.modifiedAt,
       "endPointState" -> o.endPointState,
       "outOfScope" -> o.outOfScope,
       "dontSync" -> o.dontSync,
       "hyperlink" -> o.hyperlink
     )
  }

  /**
   * Raw DBObject.get returns null for an absent field, and Scala casts that null to 0L for
   * modifiedAt and to false for outOfScope and dontSync. _id.get throws if the document has no
   * _id.
   */
  override def toObject(mng: DBObject): T = EndResource(
    Some(mng._id.get.toString),
    mng.get("normResourceId").asInstanceOf[ObjectId].toString,
    mng.get("endPointName").asInstanceOf[String],
    mng.get("projectName").asInstanceOf[String],
    mng.get("projectResourceIdentifier").asInstanceOf[String],
    mng.get("modifiedAt").asInstanceOf[Long],
    mng.getOrElse("endPointState", Resource.READY).asInstanceOf[String],
    mng.get("outOfScope").asInstanceOf[Boolean],
    mng.get("dontSync").asInstanceOf[Boolean],
    mng.getAs[String]("hyperlink")
  )

  def createWithNormId(resource: Resource, normId: String, endPointName: String, projectName: String,
             projectResourceIdentifier: String, endPointState:String, hyperlink: Option[String]): EndResource = {
    // modifiedAt is set to the creation time
    val endResource: T =
      // The id is None because the record has not been stored yet; outOfScope and dontSync keep
      // EndResource's defaults.
      EndResource(None, normId, endPointName, projectName,projectResourceIdentifier,
        (new Date()).getTime, endPointState, hyperlink = hyperlink)
    create(endResource)
  }

  // update methods
  def updateEndResource(id: String, outOfScope: Boolean, dontSync: Boolean): WriteResult = {
    val query = MongoDBObject("_id" -> new ObjectId(id))
    val update = $set(
      "modifiedAt" -> (new Date).getTime,
      "outOfScope" -> outOfScope,
      "dontSync" -> dontSync
    )

    // With the default options this changes at most one matching document and inserts nothing; if
    // no document matches, the WriteResult simply reports zero updated.
    coll.update(query, update)
  }

  def updateEndPointStateAndIdentifierAndHyperlink(resource: Resource): WriteResult = {
    // The record is found through its normalized resource and run rather than by _id. Unlike
    // updateEndResource, modifiedAt is left unchanged.
    val query = MongoDBObject(
      "endPointName" -> resource.resourceTypeRun.endpointId,
      "projectName" -> resource.resourceTypeRun.projectName,
      "normResourceId" -> new ObjectId(resource.normResourceId)
    )
    val update = $set(
      "projectResourceIdentifier" -> resource.identifier,
      "endPointState" -> resource.endPointState,
      "hyperlink" -> resource.ownHyperlink
    )

    coll.update(query, update)
  }

  // find methods
  def findByKeys(endPointName: String, projectName: String, projectResourceIdentifier: String): Option[T] = {
    // If several documents share these three keys, findOne returns one of them, and which one is
    // not specified.
    coll.findOne(MongoDBObject(
      "endPointName" -> endPointName,
      "projectName" -> projectName,
      "projectResourceIdentifier" -> projectResourceIdentifier
    )) match {
      case None => None
      case Some(mng) => Some(toObject(mng))
    }
  }

  def findEndResource(resource: Resource): Option[T] = {
    // The run's endpointId is used as the endPointName key.
    findByKeys(resource.resourceTypeRun.endpointId, resource.resourceTypeRun.projectName, resource.identifier)
  }

  def findByNormResourceAndEndPoint(normResourceId: String, endPointName: String, projectName: String): Option[T] = {
    coll.findOne(MongoDBObject(
        "normResourceId" -> new ObjectId(normResourceId),
        "endPointName" -> endPointName,
        "projectName" -> projectName)) match {
      case None => None
      case Some(mng) => Some(toObject(mng))
    }
  }

  /**
   * Returns an empty list when nothing matches.
   */
  def findByEndPointState(endPointName: String, projectName: String, endPointState: String): List[T] = {
    coll.find(MongoDBObject(
      "endPointName" -> endPointName,
      "projectName" -> projectName,
      "endPointState" -> endPointState
    )).toList.map(toObject(_))
  }

  def findByNormalizedId(normResourceId: String): List[T] = {
    coll.find(MongoDBObject(
      "normResourceId" -> new ObjectId(normResourceId)
    )).toList.map(toObject(_))
  }

}
