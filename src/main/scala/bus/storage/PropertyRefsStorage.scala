/*
 * Maps PropertyRef values to Casbah DBObjects and back, storing enum pairs as a list of embedded
 * documents that EnumPairsStorage builds and reads.
 */
package bus.storage

import com.mongodb.casbah.Imports._
import bus.models.PropertyRef

object PropertyRefsStorage {

  def toMongo(o: PropertyRef): DBObject = MongoDBObject(
    "normPropertyName" -> o.normPropertyName,
    "propertyName" -> o.propertyName,
    "toNormExpr" -> o.toNormExpr,
    "toEndExpr" -> o.toEndExpr,
    "inBound" -> o.inBound,
    "outBound" -> o.outBound,
    "priority" -> o.priority,
    "enumPairs" -> o.enumPairs.map(EnumPairsStorage.toMongo),
    "hiddenForUi" -> o.hiddenForUi
  )

  /**
   * Only the two property names and the two expressions must be present; without enumPairs the
   * list is empty, inBound and outBound default to true, priority to 0 and hiddenForUi to false.
   */
  def toObject(mng: DBObject) = new PropertyRef(
    normPropertyName = mng.as[String]("normPropertyName"),
    propertyName = mng.as[String]("propertyName"),
    toNormExpr = mng.as[String]("toNormExpr"),
    toEndExpr = mng.as[String]("toEndExpr"),
    inBound = mng.getAsOrElse[Boolean]("inBound", true),
    outBound = mng.getAsOrElse[Boolean]("outBound", true),
    priority = mng.getAsOrElse[Int]("priority", 0),
    enumPairs = mng.getAsOrElse[List[DBObject]]("enumPairs", Nil).map(EnumPairsStorage.toObject),
    hiddenForUi = mng.getAsOrElse[Boolean]("hiddenForUi", false)
  )
}
