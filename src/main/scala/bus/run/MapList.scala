/*
 * Groups values under string keys, appending each added value to the end of its key's list;
 * unknown keys yield Nil.
 */
package bus.run

class MapList[T] {

  //Map od ID property
  val map = collection.mutable.Map[String, List[T]]()

  def add(key: String, value: T) = map += (key -> (getList(key) :+ value))

  def clear() = map.clear()

  def getList(key: String) : List[T] = map.getOrElse(key, Nil)

  def allValues = map.values
}

object MapList{
  def apply[T]() = new MapList[T]
}
