/*
 * Maps PropertyDef values to Casbah DBObjects and back for MongoDB storage, handing each nested
 * enum value definition to EnumValueDefsStorage so the list is stored as embedded documents.
 */
package bus.storage

import com.mongodb.casbah.Imports._
import bus.models.PropertyDef

object PropertyDefsStorage {

  def toMongo(o: PropertyDef): DBObject = MongoDBObject(
    "name" -> o.name,
    "dataType" -> o.dataType,
    "identifier" -> o.identifier,
    "normalize" -> o.normalize,
    "computed" -> o.computed,
    "canWrite" -> o.canWrite,
    "canRead" -> o.canRead,
    "label" -> o.label,
    "enumValueDefs" -> o.enumValueDefs.map(EnumValueDefsStorage.toMongo)
  )

  /**
   * name, dataType, identifier and enumValueDefs are read with as and must be present; a missing
   * normalize, canWrite or canRead reads as true, computed as false, and label gets a default.
   */
  def toObject(mng: DBObject) = new PropertyDef(
    name = mng.as[String]("name"),
    dataType = mng.as[String]("dataType"),
    identifier = mng.as[Boolean]("identifier"),
    normalize = mng.getAsOrElse[Boolean]("normalize", true),
    computed = mng.getAsOrElse[Boolean]("computed", false),
    canWrite = mng.getAsOrElse[Boolean]("canWrite", true),
    canRead = mng.getAsOrElse[Boolean]("canRead", true),
    label = mng.getAsOrElse[String]("label", ""),
    enumValueDefs = mng.as[List[DBObject]]("enumValueDefs").map(EnumValueDefsStorage.toObject)
  )

}
