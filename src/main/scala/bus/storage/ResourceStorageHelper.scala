/*
 * Converts a resource's property map to a Mongo DBObject and back, choosing each value's
 * conversion from the ResourceType property definition whose name matches the key. Going out,
 * NUMBER values become Doubles, and comment, link and attachment objects become lists of field
 * maps; keys are then encoded. Coming back, each stored key is decoded to find its definition,
 * values are rebuilt into model objects, and the keys are decoded again in the final map.
 * Properties with no definition are logged and passed through unchanged.
 */
package bus.storage

import com.mongodb.casbah.Imports._
import bus.models._
import play.api.Logger

/**
 * This class has 2 main funcs - <code>objectPropToMongo</code> and <code>mongoPropToObjectProp</code>. It need to
 * convert properties of resource before save resource to mongo or converts properties that comes form mongo to
 * properties of resource object
 */
object ResourceStorageHelper {
  /**
   * "." and "$" keys is not allowed in Mongo. We should clean keys before storing properties
   * "．" (0xFF0E) and "＄" (0xFF04)
   */
  def encodeKey(name: String) = name.replace('.', '．').replace('$', '＄')
  def decodeKey(key: String) = key.replace('．', '.').replace('＄', '$')

  /**
   * Convert resource props to mongo props by guide of ResourceType
   */
  def objectPropToMongo(properties: Map[String, Any], rt: ResourceType): DBObject = {
    val m = properties.map {
      case (p, v) =>
        // The lookup uses the plain property name, before encodeKey is applied, and the first
        // definition with that name wins.
        rt.propertyDefs.find(_.name == p) match {
          case Some(pDef) => {
            pDef.dataType match {
              // A null NUMBER skips this case and is stored as null by the fallback; for example
              // BigDecimal("1.5") is stored as 1.5.
              case PropType.NUMBER if v != null => (p, v.asInstanceOf[BigDecimal].toDouble)

              case PropType.COMMENTS =>
                // Each comment becomes a map of its five fields, and list order is kept.
                val comments = properties.getOrElse(p, Nil).asInstanceOf[List[Comment]]
                val mm: List[Map[String, Any]] = comments.map {
                  o =>
                    Map("title" -> o.title, "text" -> o.text, "contentType" -> o.contentType, "identifier" -> o.identifier,
                      "parentIdentifier" -> o.parentIdentifier)
                }
                (p, mm)

              case PropType.LINKS =>
                val links = properties.getOrElse(p, Nil).asInstanceOf[List[Link]]
                val mm: List[Map[String, Any]] = links.map {
                  o =>
                    Map("normLinkId" -> o.normLinkId, "toResourceId" -> o.toResourceId, "role" -> o.role, "identifier" -> o.identifier,
                      "trState" -> o.trState)
                }
                (p, mm)

              case PropType.ATTACHMENTS =>
                val attachments = properties.getOrElse(p, Nil).asInstanceOf[List[NormAttachment]]
                val mm: List[Map[String, Any]] = attachments.map {
                  // Every attachment must carry an id, because id.get is called on it.
                  o => Map("id" -> o.id.get, "normResourceId" -> o.normResourceId, "fileName" -> o.fileName,
                    "title" -> o.title, "contentHash" -> o.contentHash, "gridfsId" -> o.gridfsId)
                }
                (p, mm)

              case _ => (p, v)
            }
          }
          // An undefined property is logged but still stored with its value as given.
          case _ =>
            Logger.error(s"ResourceStorage#toMongo property $p was not find.")
            (p, v)
        }
    }

    // Keys are encoded only after the type lookup, so definitions are matched on plain names.
    val m2 = m map {
      case (p, v) => encodeKey(p) -> v
    }

    val dbObject = com.mongodb.casbah.Imports.DBObject()
    // The object is flagged as partial before the converted fields are copied into it.
    dbObject.markAsPartialObject()
    dbObject.putAll(m2.toMap)
    dbObject
  }

  /**
   * Map[String, AnyRef] returns from MongoDb convert to Map[String, Any] by guide of ResourceType.
   * (AnyRef for mongo, Any for obj)
   */
  def mongoPropToObjectProp(mngProp: DBObject, rt: ResourceType): Map[String, Any] = {
    // Pairs stay keyed by the stored, encoded key until the final map, where decodeKey is applied.
    mngProp.keys.toList.map {
      p =>
        rt.propertyDefs.find(_.name == decodeKey(p)) match {
          case Some(pDef) =>
            pDef.dataType match {
              case PropType.NUMBER =>
                // BigDecimal.decimal builds the value from the Double's decimal form, so a stored
                // 0.1 comes back as 0.1. The stored value must be a Double for the cast to
                // succeed.
                val v = mngProp.get(p)
                (p, if (v == null) null else BigDecimal.decimal(v.asInstanceOf[Double]))

              case PropType.COMMENTS =>
                val mngComments = mngProp.as[List[DBObject]](p)
                val comments: List[Comment] = mngComments.map {
                  // Any comment field missing in Mongo becomes null.
                  m => Comment(m.getAsOrElse[String]("title", null), m.getAsOrElse[String]("text", null),
                    m.getAsOrElse[String]("contentType", null),
                    m.getAsOrElse[String]("identifier", null), m.getAsOrElse[String]("parentIdentifier", null))
                }
                (p, comments)

              case PropType.LINKS =>
                val mngLinks = mngProp.as[List[DBObject]](p)
                val links: List[Link] = mngLinks.map {
                  m => Link(m.getAsOrElse[String]("normLinkId", null), m.getAsOrElse[String]("toResourceId", null),
                    m.getAsOrElse[String]("role", null),
                    m.getAsOrElse[String]("identifier", null), m.getAsOrElse[Boolean]("trState", true))
                }
                (p, links)

              case PropType.ATTACHMENTS =>
                val mngAttachments = mngProp.as[List[DBObject]](p)
                val attachments = mngAttachments.map {
                  // id, normResourceId, fileName, contentHash and gridfsId are read with as, so
                  // they must be present; only title falls back to null.
                  m => NormAttachment(Some(m.as[String]("id")), m.as[String]("normResourceId"), m.as[String]("fileName"),
                    m.getAsOrElse[String]("title", null), m.as[String]("contentHash"), m.as[String]("gridfsId"))
                }
                (p, attachments)

              // These three types are all read back as plain lists of strings.
              case PropType.CATEGORIES | PropType.ARRAY_OF_STRINGS | PropType.ARRAY_OF_USERS =>
                val list = mngProp.as[List[String]](p)
                (p, list)

              case _ => (p, mngProp.get(p))
            }
          // Unknown stored keys are logged and their raw Mongo values are returned.
          case _ =>
            Logger.error(s"ResourceStorage#toObject property $p was not find.")
            (p, mngProp.get(p))
        }
    }.toMap.map {case (k, v) => decodeKey(k) -> v}
  }
}
