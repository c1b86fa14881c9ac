/*
 * Converts an EnumPair to a Mongo document holding its two string lists and back, reading a
 * missing list as empty.
 */
package bus.storage

import com.mongodb.casbah.Imports._
import bus.models.EnumPair

object EnumPairsStorage {

  def toMongo(o: EnumPair): DBObject = {
    MongoDBObject(
      "normList" -> o.normList,
      "endList" -> o.endList)
  }

  def toObject(mng: DBObject): EnumPair = {
    EnumPair(
      mng.getAsOrElse[List[String]]("normList", Nil),
      mng.getAsOrElse[List[String]]("endList", Nil)
    )
  }
}
