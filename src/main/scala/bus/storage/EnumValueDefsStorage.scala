/*
 * Converts an EnumValueDef to a Mongo document with value and label and back, and reading requires
 * both fields.
 */
package bus.storage

import com.mongodb.casbah.Imports._
import bus.models.EnumValueDef

object EnumValueDefsStorage {

  def toMongo(o: EnumValueDef): DBObject = {
    MongoDBObject(
      "value" -> o.value,
      "label" -> o.label)
  }

  def toObject(mng: DBObject): EnumValueDef = {
    EnumValueDef(
      mng.as[String]("value"),
      mng.as[String]("label"))
  }
}
