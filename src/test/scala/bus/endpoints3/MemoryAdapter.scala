/*
 * An EndpointAPI test adapter whose items live in one companion-level TrieMap keyed by identifier,
 * so every instance shares them. Reads build Resources from items, adding uri, projectName and
 * type, which are not stored in the item's fields. writeResource creates or merges an item and
 * stamps it with the current time. writeAfterResourceCreationOrUpdate then stores the other
 * endpoints' hyperlinks, so it needs the item to exist first. Transactions are no-ops, and the
 * metadata comes from the fixed projects and types below.
 */
package bus.endpoints3

import java.util.concurrent.atomic.AtomicInteger

import bus.api.EndpointAPI
import bus.models._
import bus.run.ResourceTypeR

import scala.collection.concurrent.TrieMap

/**
 * A plug-in adapter as a deployer hands one in (named in the settings as adapter.<name>): an
 * in-memory tracker whose items live in the shared map below, keyed by identifier.
 */
object MemoryAdapter {
  /**
   * fields holds every property except uri, projectName and type, and updated is in milliseconds.
   */
  case class Item(project: String, typ: String, fields: Map[String, Any], updated: Long, hyperlinks: Seq[String] = Nil)
  val items = TrieMap[String, Item]()
  val projects = Set("MemProj")
  val types = Map("task" -> Seq(PropertyDef("uri", identifier = true, normalize = false), PropertyDef("projectName", normalize = false),
    PropertyDef("type", normalize = false), PropertyDef("title", label = "Title"), PropertyDef("status"),
    PropertyDef("links", PropType.LINKS)))
  /**
   * Counts the ids given to new items: MEM-1, then MEM-2, and so on.
   */
  val lastId = new AtomicInteger
}

class MemoryAdapter extends EndpointAPI {
  import MemoryAdapter._
  var endpoint: Endpoint = null

  def setEndpoint(e: Endpoint): Unit = endpoint = e

  /**
   * uri, projectName and type come from the key and the item, and they override any fields with
   * those names.
   */
  def resource(rt: ResourceTypeR, id: String, i: Item) = Resource(rt, properties = i.fields + ("uri" -> id) + ("projectName" -> i.project) + ("type" -> i.typ),
    changeOrigResourceTypeRun = rt, ownHyperlink = s"${endpoint.url}/$id", updatedAtEndpoint = i.updated)

  def queryResources(rt: ResourceTypeR, query: String, fromTime: Long, inQuery: Map[String, Resource]): Seq[Resource] =
    // Selects items of this endpoint's project and the run's type whose stamp is strictly later
    // than fromTime. The query and inQuery arguments are not used.
    items.toSeq.collect { case (id, i) if i.project == endpoint.projectName && i.typ == rt.name && i.updated > fromTime => resource(rt, id, i) }

  /**
   * Looks the item up by identifier alone, without checking project or type.
   */
  def loadResource(rt: ResourceTypeR, identifier: String, direction: String): Option[Resource] = items.get(identifier).map(resource(rt, identifier, _))

  def writeResource(r: Resource, current: Option[Resource]): Resource = {
    // A resource without an identifier gets the next MEM id.
    val id = Option(r.identifier).getOrElse(s"MEM-${lastId.incrementAndGet}")
    val old = items.getOrElse(id, Item(endpoint.projectName, r.resourceTypeRun.name, Map(), 0))
    // New properties overwrite old ones, and fields absent from r are kept.
    val item = old.copy(fields = old.fields ++ (r.properties -- Seq("uri", "projectName", "type")), updated = System.currentTimeMillis)
    items(id) = item
    r.copy(properties = r.properties + ("uri" -> id), ownHyperlink = s"${endpoint.url}/$id", updatedAtEndpoint = item.updated)
  }

  /**
   * The second phase stores the hyperlinks of the same item at the other endpoints.
   */
  def writeAfterResourceCreationOrUpdate(r: Resource, current: Option[Resource], normToEndMap: Map[String, String]): Resource = {
    // Map apply throws if writeResource has not stored this identifier yet.
    items(r.identifier) = items(r.identifier).copy(hyperlinks = r.otherHyperlinks)
    r
  }

  /**
   * Writes take effect at once, and nothing is rolled back.
   */
  def txStart(): Unit = ()
  def txCommit(): Unit = ()
  def txRollback(): Unit = ()

  def checkEndpointConnection(): Boolean = true
  /**
   * Only MemProj passes.
   */
  def checkProject(projectName: String): Boolean = projects.contains(projectName)
  /**
   * One header per key of types, labelled with the capitalized name.
   */
  def resourceTypeHeaders: Seq[ResourceType] = types.keys.toSeq.map(t => ResourceType.atEndpoint(endpoint, t, label = t.capitalize))
  def resourceTypeDetail(resourceTypeName: String): Seq[PropertyDef] = types.getOrElse(resourceTypeName, Nil)
}
