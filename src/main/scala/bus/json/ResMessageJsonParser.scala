/*
 * Converts a ResMessage to a JSON string and back. toJson writes each resource through
 * resourceToJs and each property value through valueToJs, which picks the JSON kind from the
 * runtime type. parse rebuilds the Resources, resolves run uris against the bus's run map, and
 * retypes each property through typedValue by the PropertyDef of the resolved run, using rawValue
 * for unknown names. The run passed to parse is the default for any resource whose run uri is
 * absent or unknown.
 */
package bus.json

import bus.models._
import bus.run.{ResourceTypeR, ResourceTypeRunMap}
import play.api.libs.json._

/**
 * The wire format of ResMessage. Property values are written by their JSON kind and read back
 * typed by the property definitions of the resource's run.
 */
object ResMessageJsonParser {

  /**
   * Runs go out only as their uri and each NormToEnd as a two-field object, so parse needs a
   * ResourceTypeR from the caller to turn uris back into runs.
   */
  def toJson(m: ResMessage): String = Json.stringify(Json.obj(
    "resourceTypeR" -> m.resourceTypeR.uri,
    "syncPhase" -> m.syncPhase,
    "resources" -> m.resources.map(resourceToJs),
    "normToEndList" -> m.normToEndList.map(n => Json.obj("normResourceId" -> n.normResourceId, "identifier" -> n.identifier))))

  /**
   * Throws on malformed JSON or when resources or syncPhase is missing, because those two use as;
   * every other field has a fallback.
   */
  def parse(resourceTypeR: ResourceTypeR, message: String): ResMessage = {
    val js = Json.parse(message)
    // Returns the given run when the uri is absent or equals its own uri; otherwise the bus's run
    // map entry, falling back to the given run when the bus has no such map or no such entry.
    // Example: given the run t:e1:P:task, the uri t:e2:P:task picks e2's run if the map holds it.
    def run(uri: Option[String]): ResourceTypeR = uri match {
      case Some(u) if u != resourceTypeR.uri => resourceTypeR.bus match {
        case runs: ResourceTypeRunMap => runs.resourceTypeRunMap.getOrElse(u, resourceTypeR)
        case _ => resourceTypeR
      }
      case _ => resourceTypeR
    }
    val resources = (js \ "resources").as[Seq[JsObject]].map { r =>
      // Properties are typed against rtr, the run the resource belongs to, not against the run
      // passed in.
      val rtr = run((r \ "resourceTypeRun").asOpt[String])
      // A missing key leaves the original run null, matching Resource's default, rather than the
      // default run.
      val orig = (r \ "changeOrigResourceTypeRun").asOpt[String].map(u => run(Some(u))).orNull
      Resource(rtr,
        normResourceId = (r \ "normResourceId").asOpt[String].orNull,
        properties = readProperties((r \ "properties").as[JsObject], rtr),
        changeOrigResourceTypeRun = orig,
        outOfScope = (r \ "outOfScope").asOpt[Boolean].getOrElse(false),
        previous = readProperties((r \ "previous").asOpt[JsObject].getOrElse(Json.obj()), rtr),
        ownHyperlink = (r \ "ownHyperlink").asOpt[String].orNull,
        otherHyperlinks = (r \ "otherHyperlinks").asOpt[Seq[String]].getOrElse(Nil),
        updatedAtEndpoint = (r \ "updatedAtEndpoint").asOpt[Long].getOrElse(0L),
        endPointState = (r \ "endPointState").asOpt[String].getOrElse(Resource.READY),
        processingState = (r \ "processingState").asOpt[String].getOrElse(ResourceProcessingState.NONE))
    }
    // A missing list becomes empty; each entry needs normResourceId, while a missing identifier is
    // kept as null.
    val normToEndList = (js \ "normToEndList").asOpt[Seq[JsObject]].getOrElse(Nil).map(n =>
      NormToEnd((n \ "normResourceId").as[String], (n \ "identifier").asOpt[String].orNull))
    ResMessage(resourceTypeR, resources, (js \ "syncPhase").as[String], normToEndList)
  }

  /**
   * Null references are wrapped in Option so they are written as JSON null; runs are written by
   * uri only.
   */
  def resourceToJs(r: Resource): JsObject = Json.obj(
    "resourceTypeRun" -> Option(r.resourceTypeRun).map(_.uri),
    "normResourceId" -> Option(r.normResourceId),
    "properties" -> writeProperties(r.properties),
    "changeOrigResourceTypeRun" -> Option(r.changeOrigResourceTypeRun).map(_.uri),
    "outOfScope" -> r.outOfScope,
    "previous" -> writeProperties(r.previous),
    "ownHyperlink" -> Option(r.ownHyperlink),
    "otherHyperlinks" -> r.otherHyperlinks,
    "updatedAtEndpoint" -> r.updatedAtEndpoint,
    "endPointState" -> r.endPointState,
    "processingState" -> r.processingState)

  /**
   * A Unit value (nothing read) leaves the property out.
   */
  def writeProperties(properties: Map[String, Any]): JsObject =
    // Only the Unit value () is dropped, so a property whose value is null is kept and written as
    // JSON null.
    JsObject(properties.toSeq.filter(_._2 != (())).map { case (k, v) => k -> valueToJs(v) })

  /**
   * Cases are tried in order: a JsValue passes through untouched, and any type matched by no case
   * is written as its toString text.
   */
  def valueToJs(v: Any): JsValue = v match {
    case null => JsNull
    case js: JsValue => js
    case s: String => JsString(s)
    case b: Boolean => JsBoolean(b)
    // as text, because the JSON writer drops trailing zeros (50.0 would come back as 50)
    case n: BigDecimal => JsString(n.toString)
    // Converted to a Scala BigDecimal so it also goes out as text with its scale kept.
    case n: java.math.BigDecimal => valueToJs(BigDecimal(n))
    case n: Int => JsNumber(n)
    case n: Long => JsNumber(n)
    // BigDecimal.decimal takes the double's shortest decimal form, so 0.1 is written as 0.1 rather
    // than its full binary expansion.
    case n: Double => JsNumber(BigDecimal.decimal(n))
    case n: Float => JsNumber(BigDecimal.decimal(n))
    case l: Link => Json.obj("normLinkId" -> Option(l.normLinkId), "toResourceId" -> Option(l.toResourceId),
      "role" -> Option(l.role), "identifier" -> Option(l.identifier), "trState" -> l.trState)
    case c: Comment => Json.obj("title" -> Option(c.title), "text" -> Option(c.text), "contentType" -> Option(c.contentType),
      "identifier" -> Option(c.identifier), "parentIdentifier" -> Option(c.parentIdentifier))
    case a: Attachment => Json.obj("identifier" -> Option(a.identifier), "fileName" -> Option(a.fileName),
      "title" -> Option(a.title), "contentType" -> Option(a.contentType), "data" -> Option(a.data),
      "embeddedUrl" -> Option(a.embeddedUrl), "normAttachmentId" -> Option(a.normAttachmentId))
    // Sequences, including the lists of Link, Comment and Attachment, are written element by
    // element through this same method.
    case s: Seq[_] => JsArray(s.map(valueToJs))
    case a: Array[_] => JsArray(a.toSeq.map(valueToJs))
    case other => JsString(other.toString)
  }

  def readProperties(js: JsObject, rtr: ResourceTypeR): Map[String, Any] = {
    // A run whose resource type cannot be looked up yields no definitions, so every property falls
    // back to rawValue.
    val defs = try rtr.propertyDefs catch { case _: Exception => Nil }
    js.fields.map { case (name, v) =>
      name -> defs.find(_.name == name).map(d => typedValue(d.dataType, v)).getOrElse(rawValue(v))
    }.toMap
  }

  /**
   * A NUMBER sent as text, as valueToJs writes BigDecimals, comes back with its scale, e.g. "50.0"
   * gives 50.0. TIME and DATE numbers become Long, dropping any fraction. A JSON null gives null
   * for any type.
   */
  def typedValue(dataType: String, v: JsValue): Any = (dataType, v) match {
    case (_, JsNull) => null
    case (PropType.NUMBER, JsNumber(n)) => n
    case (PropType.NUMBER, JsString(n)) => BigDecimal(n)
    case (PropType.TIME | PropType.DATE, JsNumber(n)) => n.toLong
    case (PropType.LINKS, JsArray(l)) => l.map(x => Link(str(x, "normLinkId"), str(x, "toResourceId"), str(x, "role"),
      str(x, "identifier"), (x \ "trState").asOpt[Boolean].getOrElse(true))).toList
    case (PropType.COMMENTS, JsArray(l)) => l.map(x => Comment(str(x, "title"), str(x, "text"), str(x, "contentType"),
      str(x, "identifier"), str(x, "parentIdentifier"))).toList
    case (PropType.ATTACHMENTS, JsArray(l)) => l.map(x => Attachment(str(x, "identifier"), str(x, "fileName"), str(x, "title"),
      str(x, "contentType"), str(x, "data"), str(x, "embeddedUrl"), str(x, "normAttachmentId"))).toList
    // Arrays under any other data type become lists of raw values; anything else, including a
    // Links value that is not an array, goes through rawValue.
    case (_, JsArray(l)) => l.map(rawValue).toList
    case _ => rawValue(v)
  }

  /**
   * Missing or non-string fields give null, matching the null defaults of Link, Comment and
   * Attachment.
   */
  private def str(js: JsValue, key: String): String = (js \ key).asOpt[String].orNull

  /**
   * Untyped fallback: numbers stay BigDecimal, arrays become Lists and objects become Maps,
   * recursively.
   */
  def rawValue(v: JsValue): Any = v match {
    case JsNull => null
    case JsString(s) => s
    case JsBoolean(b) => b
    case JsNumber(n) => n
    case JsArray(l) => l.map(rawValue).toList
    case o: JsObject => o.fields.map { case (k, x) => k -> rawValue(x) }.toMap
  }
}
