/*
 * Connects the synchronization bus to a Polarion server through its web-service client, turning
 * work items into bus resources and back. The companion object lists the built-in field names; any
 * other name is treated as a custom field. Reads build a query string, fetch matching work item
 * URIs, load each item with only the needed fields, and convert each field to a plain value,
 * partly through Scala reflection on the WorkItem getters. Writes go in two phases: scalar fields
 * are set on a fresh WorkItem, which is then created or updated; categories, assignees and
 * hyperlinks are then diffed against the stored item and changed one call at a time. Every service
 * accessor first goes through sessionService, so a login happens lazily and is shared by all
 * calls.
 */
package bus.endpoints2

import bus.endpoints2.PolarionAdapter._
import bus.models._
import bus.run.{Bus, MappingToNormalized, ResourceTypeR}
import bus.utils.Base64
import com.polarion.alm.ws.client.WebServiceFactory
import com.polarion.alm.ws.client.projects.ProjectWebService
import com.polarion.alm.ws.client.security.SecurityWebService
import com.polarion.alm.ws.client.session.SessionWebService
import com.polarion.alm.ws.client.tracker.TrackerWebService
import com.polarion.alm.ws.client.types.Text
import com.polarion.alm.ws.client.types.projects.{Project, User}
import com.polarion.alm.ws.client.types.tracker
import com.polarion.alm.ws.client.types.tracker.{Category, Custom, CustomFieldType, EnumOption, EnumOptionId, LinkedWorkItem, PriorityOptionId, TimePoint, WorkItem}
import play.api.Logger
import play.api.libs.json.JsNull

import scala.collection.mutable
import scala.collection.mutable.ArrayBuffer
import scala.collection.mutable.ListBuffer

/**
 * Property name tables and helpers shared by every adapter instance.
 */
object PolarionAdapter {

  /**
   * Names of built-in work item fields. "assignee" and "categories" are absent, so
   * isCustomProperty reports them as custom; their readers and writers bypass the generic
   * custom-field path, so this has no effect on them.
   */
  val polarionProperties = List("uri", "id", "author", "description", "created", "updated", "title",
    "projectName", "type", "status", "resolution", "priority", "severity", "initialEstimate",
    "remainingEstimate", "timeSpent", "timePoint", "plannedStart", "plannedEnd", "resolvedOn",
    "dueDate", "links", "comments", "attachments","documentName","documentSpace","outlineNumber")

  /**
   * Property names of a resource type that are not in polarionProperties, in the type's definition
   * order.
   */
  def customProperties(rt:ResourceType) = rt.propertyDefs.toList.map(_.name).filterNot(polarionProperties.contains(_))
  def isCustomProperty(name:String) = !polarionProperties.contains(name)

  /**
   * Built-in fields with their bus data types and read/write flags. It is the starting list for
   * resourceTypeDetail, and query uses it to decide whether a field name is requested as-is or
   * under "customFields.".
   */
  val standardPropertyList = List(
    PropertyDef("uri", identifier=true, normalize=false, canWrite=false, canRead=true),
    PropertyDef("assignee", PropType.ARRAY_OF_USERS, canWrite=false, canRead=true),
    PropertyDef("attachments", PropType.ATTACHMENTS, canWrite=true, canRead=true),
    PropertyDef("author", canWrite=false, canRead=true),
    PropertyDef("categories", PropType.CATEGORIES, canWrite=false, canRead=true),
    PropertyDef("comments", PropType.COMMENTS, canWrite=true, canRead=true),
    PropertyDef("created", PropType.TIME, normalize=false, computed=true, canWrite=false, canRead=true),
    PropertyDef("description", PropType.TEXT, canWrite=true, canRead=true),
    PropertyDef("dueDate", PropType.DATE, canWrite=true, canRead=true),
    PropertyDef("id", normalize=false, canWrite=false, canRead=true),
    PropertyDef("initialEstimate", canWrite=true, canRead=true),
    PropertyDef("links", PropType.LINKS, canWrite=true, canRead=true),
    PropertyDef("plannedEnd", PropType.TIME, canWrite=false, canRead=true),
    PropertyDef("plannedStart", PropType.TIME, canWrite=false, canRead=true),
    PropertyDef("priority", PropType.NUMBER, canWrite=true, canRead=true),
    PropertyDef("projectName", PropType.PROJECT_NAME, normalize=false, canWrite=false, canRead=true),
    PropertyDef("remainingEstimate", canWrite=true, canRead=true),
    PropertyDef("resolvedOn", PropType.TIME, canWrite=true, canRead=true),
    PropertyDef("resolution", PropType.ENUM, canWrite=true, canRead=true),
    PropertyDef("severity", PropType.ENUM, canWrite=true, canRead=true),
    PropertyDef("status", PropType.ENUM, canWrite=true, canRead=true),
    PropertyDef("timePoint", PropType.TIME_POINT, canWrite=true, canRead=true),
    PropertyDef("timeSpent", canWrite=true, canRead=true),
    PropertyDef("title", canWrite=true, canRead=true),
    PropertyDef("type", PropType.ENUM, normalize=false, canWrite=false, canRead=true),
    PropertyDef("updated", PropType.TIME, normalize=false, computed=true, canWrite=false, canRead=true),
    PropertyDef("documentName", PropType.STRING, normalize=true, computed=false, canWrite=false, canRead=true,label = "Document Name"),
    PropertyDef("documentSpace", PropType.STRING, normalize=true, computed=false, canWrite=false, canRead=true,label = "Document Space"),
    PropertyDef("outlineNumber", PropType.STRING, normalize=true, computed=false, canWrite=false, canRead=true,label = "Outline Number")
  )

  /**
   * Binds each built-in name to the same normalized name, e.g. "title" to "title".
   */
  def standardBinding(m:MappingToNormalized) = {
    polarionProperties.foreach( p => m.bind(p,p))
  }
}

/**
 * Bus endpoint for a single Polarion project, named by endpoint.projectName; all type, field and
 * permission lookups use that project.
 */
class PolarionAdapter(bus:Bus, endpoint:Endpoint) extends GenericEndpoint(bus, endpoint) with CommentSupport {

  /**
   * Connection settings are read from the endpoint lazily, on first use.
   */
  lazy val endpointType: String = "polarionws"
  lazy val url      = endpoint.url
  lazy val auth     = EndpointAuth(endpoint.username, endpoint.password)
  lazy val projectName = endpoint.projectName

  /**
   * Alias used in the overridden signatures of the generic endpoint.
   */
  type TrackerWI = com.polarion.alm.ws.client.types.tracker.WorkItem

  /**
   * Opens a server-side transaction on the logged-in session.
   */
  override def txStart() : Unit = sessionService.beginTransaction()

  /**
   * The flag passed to endTransaction chooses the outcome: false commits, true rolls back.
   */
  override def txCommit() : Unit = sessionService.endTransaction(false)

  override def txRollback() : Unit = sessionService.endTransaction(true)

  /**
   * Link to the item in the Polarion web UI, e.g. "<url>/polarion/#/project/P/workitem?id=P-12"
   * for project P and item id P-12.
   */
  override def readOwnHyperlink(resourceTypeR:ResourceTypeR, wi:TrackerWI) = {
    s"${resourceTypeR.endpoint.url}/polarion/#/project/${resourceTypeR.endpoint.projectName}/workitem?id=${wi.getId}"
  }

  /**
   * Adds each incoming hyperlink whose URI the item does not have yet, using the role "ref_ext".
   * Existing hyperlinks are never removed.
   */
  override def writeOtherHyperlinks(resource: Resource, wi:TrackerWI) =  {
    val incoming = resource.otherHyperlinks
    val existing = wi.getHyperlinks.toList.map(u => u.getUri)
    val refId = new EnumOptionId("ref_ext")
    val toAdd = incoming.diff(existing)
    toAdd.foreach(url => trackerWS.addHyperlink(wi.getUri,url,refId))
  }

  /**
   * Returns the resources of one work item type in the configured project that changed after
   * incrementFrom. Only URIs that pass the optional filter are loaded, and each one is loaded with
   * a separate request.
   */
  override def query(resourceTypeR: ResourceTypeR, query: String, incrementFrom:Long, filter:(String)=>Boolean): List[Resource] = {
    val wiType = resourceTypeR.resourceTypeRef.resourceTypeName
    val queryString = constructQuery(wiType, query, incrementFrom)

    // URIs come back sorted by "updated"; a null result means no matches.
    val queryRes = trackerWS.queryWorkItemUris(queryString, "updated")
    val uris:List[String] = if (queryRes==null) Nil else queryRes.filter(r => filter == null || filter(r)).toList

    // Fields to load per item. Properties that are not fetched directly are renamed, e.g.
    // "projectName" to "project.name", "links" to "linkedWorkItems", and an unknown "myField" to
    // "customFields.myField". "uri", "documentName" and "documentSpace" are left out; the document
    // pair is derived from "module".
    val wiQueryFields = Array[String]("id","type","updated","project.id","module") ++
      ( resourceTypeR.outBoundPropNames
        .filter(!List("uri","documentName","documentSpace").contains(_))
        .map {
        case "projectName" => "project.name"
        case "links" => "linkedWorkItems"
        case p => if (standardPropertyList.exists(_.name==p)) p else "customFields." + p
      }
    )
    uris.flatMap { uri =>
      val resWorkItem:WorkItem = trackerWS.getWorkItemByUriWithFields(uri,wiQueryFields)
      // An unresolvable item stops the whole query with an error.
      if (resWorkItem.isUnresolvable) throw new RuntimeException(s"Can not update unresolvable work item ${resWorkItem.getUri}." +
        s" Maybe the configured user has no read access in the project ${resourceTypeR.projectName}.")
      // The query starts one second early (see constructQuery), so items not updated strictly
      // after incrementFrom are dropped here.
      if (resWorkItem.getUpdated.getTimeInMillis > incrementFrom) Option(wiToResource(resourceTypeR, resWorkItem, resourceTypeR.outPropertyDefs)) else None
    }
  }

  /**
   * Comment bodies are passed to Polarion as plain text rather than converted to HTML.
   */
  override def useHtmlForComments = false

  /**
   * Only the "comments" attribute is supported. The comment text is wrapped in a Text with the
   * comment's own content type, and a null text is sent as null.
   */
  override def createComment(identifier: String, attribute: String, c: Comment): Unit = {
    if (attribute=="comments") {
        trackerWS.createCommentNew(identifier,
          c.title,
          if (c.text==null) null else new Text(c.contentType,c.text,false),
          null)
    } else {
      throw new RuntimeException(s"Unsupported comment attribute '$attribute'")
    }
  }

  /**
   * Builds a WorkItem from the resource. A missing URI means a new item: it is created, its
   * server-assigned id is read back, and a resource carrying the new uri and id is returned.
   * Otherwise the item is updated and the input resource is returned unchanged.
   */
  override def writeResourceToEndpoint(resource: Resource, current:Option[Resource], updateRichText:Boolean):Resource = {
    val wi = resourceToWi(resource, updateRichText)

    val newItem = wi.getUri == null
    if (newItem) {
      val uri = create(wi)
      Logger.info(s"workItem was created: $uri")
      wi.setUri(uri)
      // The id is assigned by the server on create, so the item is reloaded to learn it.
      wi.setId(getWorkItemByUri(uri).getId)
      updateResourceByWi(resource, wi)
    } else {
      update(wi)
      Logger.info(s"workItem was updated: ${wi.getUri}")
      resource
    }
  }

  /**
   * Adds and removes links between work items; each link role name is wrapped as an EnumOptionId.
   */
  def updateLinks(resource:Resource, added:Iterable[Link], removed:Iterable[Link]) = {
    added.foreach(l=>trackerWS.addLinkedItem(resource.identifier,l.identifier,new EnumOptionId(l.role)))
    removed.foreach(l=>trackerWS.removeLinkedItem(resource.identifier,l.identifier,new EnumOptionId(l.role)))
  }

  /**
   * Loads the item by URI and converts it using the inbound property definitions.
   */
  override def getCurrentEndpointResourceInternal(resourceTypeRun:ResourceTypeR, identifier:String):Resource = {
    val workItem = getWorkItemByUri(identifier)
    wiToResource(resourceTypeRun,workItem,resourceTypeRun.inPropertyDefs)
  }

  /**
   * Calling sessionService logs in if needed, so this reports whether a login succeeded.
   */
  override def checkEndpointConnection: Boolean = sessionService.hasSubject

  /**
   * A project counts as present when the lookup does not return an unresolvable placeholder.
   */
  override def checkProject(projectName: String): Boolean = {
    val p = getProject(projectName)
    !p.isUnresolvable
  }

  /**
   * One resource type per option of the project's "type" enumeration.
   */
  override def resourceTypeHeaders: Seq[ResourceType] = {
    // Evaluated only for its side effect of ensuring a login.
    sessionService
    val enumOptions:Array[EnumOptionId] = trackerWS.getAllEnumOptionIdsForKey(projectName, "type")
    val typeList:Array[EnumOption] = trackerWS.getEnumOptionsForKeyWithControl(projectName, "type", "")

    // Maps type id to display name. A type with no entry falls back to its id as label.
    val typeLabelMap = typeList.map(e=>e.getId->e.getName).toMap

    enumOptions.map(enumOpt => {
      ResourceType.atEndpoint(endpoint,enumOpt.getId,label = typeLabelMap.getOrElse(enumOpt.getId,enumOpt.getId))
    })
  }

  /**
   * Fields the current user may read for the given type, with canWrite narrowed by the modify
   * permission. Enum, boolean, category and link fields get their allowed values attached. The
   * result is sorted by label.
   */
  override def resourceTypeDetail(resourceTypeName: String): Seq[PropertyDef] = {
    sessionService
    // Permission keys have the form com.polarion.persistence.object.WorkItem.key.<field>.read,
    // checked in the configured project.
    val fields = (standardPropertyList ++ getCustomFieldsForType(resourceTypeName))
      .filter(f => f.canRead &&
        securityWS.hasCurrentUserPermission(s"com.polarion.persistence.object.WorkItem.key.${f.name}.read",projectName))

    val fields2 = fields.map { f =>
      val canModify = f.canWrite && securityWS.hasCurrentUserPermission(s"com.polarion.persistence.object.WorkItem.key.${f.name}.modify", projectName)
      // for enums we need to ask polarion for valid values
      f.dataType match {
        case PropType.ENUM =>
          // Enum values depend on the work item type, so they are queried per type; a null answer
          // gives an empty list.
          val enumsFromWS:Array[EnumOption] = trackerWS.getEnumOptionsForKeyWithControl(projectName, f.name, resourceTypeName)
          val enums = if (enumsFromWS == null) Seq() else enumsFromWS.toSeq.map(e => EnumValueDef(e.getId, e.getName))
          PropertyDef(f.name, f.dataType, f.identifier, f.normalize, f.computed, canModify, f.canRead, f.label, enums)
        case PropType.BOOLEAN =>
          val booleanValues = Seq(EnumValueDef("true","True"),EnumValueDef("false","False"))
          PropertyDef(f.name, f.dataType, f.identifier, f.normalize, f.computed, canModify, f.canRead, f.label, booleanValues)
        case PropType.CATEGORIES =>
          val categoriesFromWS:Array[Category] = trackerWS.getCategories(projectName)
          val enums = if (categoriesFromWS==null) Seq() else categoriesFromWS.toSeq.map(c=>EnumValueDef(c.getId,c.getName))
          PropertyDef(f.name, f.dataType, f.identifier, f.normalize, f.computed, canModify, f.canRead, f.label, enums)
        case PropType.LINKS =>
          // Link roles are offered as the value list of the "links" field.
          val linkRolesFromWS:Array[EnumOption] = trackerWS.getEnumOptionsForIdWithControl(projectName, "workitem-link-role", resourceTypeName)
          val enums = if (linkRolesFromWS==null) Seq() else linkRolesFromWS.toSeq.map(c=>EnumValueDef(c.getId,c.getName))
          PropertyDef(f.name, f.dataType, f.identifier, f.normalize, f.computed, canModify, f.canRead, f.label, enums)
        case _ => PropertyDef(f.name, f.dataType, f.identifier, f.normalize, f.computed, canModify, f.canRead, f.label, f.enumValueDefs)

      }
    }

    // SortBy label
    fields2.toList.sortWith((x,y)=>x.labelCalculated<y.labelCalculated)
      .map(f=>f.copy(label = f.labelCalculated))
  }

  /**
   * One session and one factory per adapter; every service accessor reuses them.
   */
  lazy val session:SessionWebService = factory.getSessionService
  /**
   * Services live below <url>/polarion/ws/services/.
   */
  lazy val factory:WebServiceFactory = new WebServiceFactory(url + "/polarion/ws/services/");

  /**
   * Returns the shared session, logging in first when it has no subject. A login failure becomes
   * LoginException; any other failure, such as an unreachable server, becomes AccessException.
   */
  def sessionService : SessionWebService = {
    try {
      if (!session.hasSubject) {
        try {
          session.logIn(auth.username, auth.password)
        } catch {
          case ex: Exception => {
            throw new LoginException("Login failed.")
          }
        }
      }
      session
    } catch {
      // Rethrown so the outer handler below does not turn it into an AccessException.
      case ex: LoginException => throw new LoginException("Login failed.")
      case ex: Exception => throw new AccessException(s"Not possible to obtain a session, is the project $projectName down?")
    }

  }

  /**
   * This and the following service accessors run sessionService first, so every call through them
   * is made in a logged-in session.
   */
  def trackerWS : TrackerWebService = {
    sessionService
    factory.getTrackerService
  }

  def projectWS : ProjectWebService = {
    sessionService
    factory.getProjectService
  }

  def securityWS : SecurityWebService = {
    sessionService
    factory.getSecurityService
  }

  def getProject(projectName:String) : Project = {
    sessionService
    projectWS.getProject(projectName)
  }

  def getWorkItemByUri(uri:String) : WorkItem = trackerWS.getWorkItemByUri(uri)

  /**
   * The id is cleared before creating, so the server assigns a fresh one; the new item's URI is
   * returned.
   */
  def create(wi:WorkItem):String = {
    wi.setId(null)
    trackerWS.createWorkItem(wi)
  }

  def update(wi:WorkItem): Unit = {
    trackerWS.updateWorkItem(wi)
  }

  /**
   * Joins the clauses with AND, e.g. project "P", type "task", query "status:open" and
   * incrementFrom 0 give "project.id:P AND type:task AND (status:open)". The user query is
   * parenthesized so an OR inside it stays within its own clause.
   */
  def constructQuery(wiType:String, query:String="",incrementFrom:Long=0):String = {
    val queryList = new ListBuffer[String]
    queryList += "project.id:"+projectName
    queryList += "type:"+wiType
    if (query != "") queryList += s"($query)"
    // An incrementFrom of zero or less means a full query with no time clause.
    if (incrementFrom > 0) {
      val format = new java.text.SimpleDateFormat("yyyyMMddHHmmss")
      // The timestamp is written in the endpoint's time zone, or the server default when none is
      // set.
      format.setTimeZone(java.util.TimeZone.getTimeZone(endpoint.timeZoneOrServerDefault))
      val calendar = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone(endpoint.timeZoneOrServerDefault))
      calendar.setTimeInMillis(incrementFrom)
      // The format keeps only whole seconds, so one second is subtracted to keep the lower bound
      // at or before incrementFrom. For example, 12:00:05.700 becomes 12:00:04; the precise cut is
      // made in query.
      calendar.add(java.util.Calendar.SECOND,-1)
      val dateString = format.format(calendar.getTime)
      // The range is open-ended through an all-nines upper bound.
      queryList += s"updated.1:[$dateString TO 99999999999999]"
    }
    queryList.mkString(" AND ")
  }

  /**
   * Custom field definitions of a work item type, converted to writable, readable PropertyDefs
   * labelled with the field's display name. A null answer gives no fields.
   */
  def getCustomFieldsForType(resourceTypeId:String):List[PropertyDef] = {
    sessionService
    val fts:Array[CustomFieldType] = trackerWS.getDefinedCustomFieldTypes(projectName, resourceTypeId)
    if (fts == null) return List()
    fts.toList.map{ cf =>
      // The XML type's local name, such as "int" or "EnumOptionId", selects the bus data type.
      val t = cf.getType.getLocalPart
      val polarionTypeMap = Map(
        "int"->PropType.NUMBER,
        "float"->PropType.NUMBER,
        "Currency"->PropType.NUMBER,
        "PriorityOptionId"->PropType.NUMBER,
        "Text"->PropType.TEXT,
        "string"->PropType.STRING,
        "EnumOptionId"->PropType.ENUM,
        "ArrayOfEnumOptionId"->PropType.ARRAY_OF_STRINGS,
        "TestSteps"->PropType.STRING,
        "dateTime"->PropType.TIME,
        "date"->PropType.DATE,
        "boolean"->PropType.BOOLEAN)
      // Unmapped types are logged and exposed as STRING.
      val dataType = if (!polarionTypeMap.contains(t)) {
        Logger.warn(s"need to translate data type: $t for field: ${cf.getId}")
        PropType.STRING
      } else polarionTypeMap(t)
      PropertyDef(cf.getId, dataType, canWrite=true, canRead=true, label=cf.getName, enumValueDefs=Seq())
    }

  }

  /**
   * Runtime reflection is used to call WorkItem getters and setters chosen by property name.
   */
  val ru: scala.reflect.api.JavaUniverse = scala.reflect.runtime.universe
  val m = ru.runtimeMirror(getClass.getClassLoader)

  /**
   * Converts a work item into a Resource holding one entry per property definition except
   * "linkRole". A value that cannot be read is logged and stored as Unit rather than failing the
   * whole conversion.
   */
  def wiToResource(resourceTypeR:ResourceTypeR, workItem:WorkItem, propertyDefs:Seq[PropertyDef]):Resource = {

    def propValue(workItem:WorkItem, im:ru.InstanceMirror, p:PropertyDef):Any = {
      // Custom fields are looked up by key in the item's custom field array; a missing array or
      // key yields null.
      if (isCustomProperty(p.name)) {
        val customFields = workItem.getCustomFields
        if (customFields==null) null else customFields.toList.find(custom => custom.getKey==p.name) match {
          case None => null
          case Some(c) => c.getValue
        }
      } else {
        // Built-in fields are read through their getter, e.g. "timePoint" calls getTimePoint.
        val methodName = "get" + p.name.capitalize
        val mm = ru.typeOf[WorkItem].decl(ru.TermName(methodName)).asMethod
        im.reflectMethod(mm)()
      }
    }

    // Converts one field to its bus form according to the declared data type. Any exception is
    // logged with the property name and turns into Unit.
    def propertyValue(p:PropertyDef, resourceTypeR:ResourceTypeR, workItem:WorkItem, im:ru.InstanceMirror):Any = try {
      def moduleName(in:String) = if (in==null) "" else in
      p.dataType match {
        case PropType.STRING =>
          p.name match {
            // For a module URI ending in "MySpace#Spec", the name is the trailing word "Spec". The
            // space is the part before "#" in the trailing "word#word", here "MySpace". A missing
            // module gives null.
            case "documentName" => """\w+$""".r.findFirstIn(moduleName(workItem.getModuleURI)).orNull
            case "documentSpace" =>
              """\w+#\w+$""".r.findFirstIn(moduleName(workItem.getModuleURI)) match {
                case Some(v) => v.split("#").head
                case None => null
              }
            case _ =>
              propValue(workItem, im, p) match {
                // User references are reduced to their id.
                case u:User => u.getId
                case v:String => v
                case null => null
                case _ => throw new RuntimeException(s"Failed to read property $p.")
              }
          }
        case PropType.TEXT =>
          propValue(workItem, im, p) match {
            // Non-breaking spaces are turned into the &nbsp; entity so they survive as HTML.
            case text:Text => text.getContent.replaceAllLiterally("\u00A0","&nbsp;")
            case _ => null
          }
        case PropType.NUMBER =>
          val value = propValue(workItem, im, p)
          value match {
            // Every numeric source type becomes a Scala BigDecimal. A priority becomes the number
            // in its option id, e.g. id "50.0" gives 50.0. Unknown types give null.
            case v:java.math.BigDecimal => BigDecimal(v)
            case v:Float => BigDecimal.decimal(v)
            case v:Double => BigDecimal.decimal(v)
            case v:Integer => BigDecimal(v)
            case v:PriorityOptionId => BigDecimal(v.getId)
            case _ => null
          }
        case PropType.TIME =>
          propValue(workItem, im, p) match {
            // Time fields become epoch milliseconds.
            case v:java.util.Calendar => v.getTimeInMillis
            case _ => null
          }
        case PropType.DATE =>
          propValue(workItem, im, p) match {
            // Date-only fields are turned into epoch milliseconds through a UTC calendar.
            case v:java.util.Date =>
              val calendar = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"))
              val offset = calendar.get(java.util.Calendar.ZONE_OFFSET)
              calendar.setTime(v)
              calendar.add(java.util.Calendar.MILLISECOND, offset)
              calendar.getTimeInMillis
            case _ => null
          }
        case PropType.TIME_POINT =>
          propValue(workItem, im, p) match {
            case v:TimePoint => v.getId
            case _ => null
          }
        case PropType.ENUM =>
          propValue(workItem, im, p) match {
            case v:EnumOptionId => v.getId
            case _ => null
          }
        case PropType.BOOLEAN =>
          propValue(workItem, im, p) match {
            case v:java.lang.Boolean => v.toString
            case _ => null
          }
        case PropType.CATEGORIES =>
          // Categories, assignees, links, comments and attachments are read from their dedicated
          // getters, and a null array is treated as empty.
          val categories = Option(workItem.getCategories).getOrElse(Array[Category]())
          categories.map(c => c.getId).toList
        case PropType.ARRAY_OF_STRINGS =>
          propValue(workItem, im, p) match {
            case v:Array[EnumOptionId] => v.map(s => s.getId).toSeq
            case _ => Seq()
          }
        case PropType.ARRAY_OF_USERS =>
          p.name match {
            case "assignee" => Option(workItem.getAssignee).getOrElse(Array[User]()).map(u => u.getId).toList
            case _ => Option(propValue(workItem, im, p).asInstanceOf[Array[User]]).getOrElse(Array[User]()).map(u => u.getId).toList
          }
        case PropType.PROJECT_NAME => {
          resourceTypeR.projectName
        }
        case PropType.LINKS =>
          val items = Option(workItem.getLinkedWorkItems).getOrElse(Array[LinkedWorkItem]())
          items.map { link =>
            // Only the link role id and the target URI are carried; the other two Link fields stay
            // null.
            Link(null , null, link.getRole.getId, link.getWorkItemURI)
          }.toList
        case PropType.COMMENTS =>
          val comments = Option(workItem.getComments()).getOrElse(Array[tracker.Comment]())
          comments.map { pc =>
            val title = pc.getTitle()
            val text =  Option(pc.getText()).map(t => t.getContent).orNull
            val id = pc.getId
            // The parent comment's identifier is the run of digits at the end of its URI, e.g. a
            // URI ending in "12" gives "12".
            val parentId = Option(pc.getParentCommentURI()).map { parent =>
              """(\d+)$""".r.findFirstIn(parent) match {
                case Some(v) => v.toString
                case None => null
              }
            }.orNull
            Comment(title = title, text = text, identifier = id, parentIdentifier = parentId)
          }.toList
        case PropType.ATTACHMENTS =>
          val attachments = Option(workItem.getAttachments()).getOrElse(Array[tracker.Attachment]())
          attachments.map { pa =>
            // Each attachment body is downloaded and Base64-encoded during the read, so reading
            // many attachments costs one HTTP download each.
            Attachment(pa.getId, pa.getFileName, pa.getTitle, pa.getAuthor.getId, Base64.encode(attachmentBody(pa)),
              embeddedUrl=s"workitemimg:${pa.getId}")
          }.toList
        // Link roles carry no value of their own.
        case PropType.LINK_ROLE =>
          ()
        // Unknown data types are logged and stored as JsNull.
        case _ =>  Logger.error(s" dataType ${p.dataType} is not known.");
          JsNull
      }
    } catch {
      case ex :Exception =>
        Logger.error("error at "+p.name,ex)
        ()

    }

    if (workItem.isUnresolvable) throw new RuntimeException(s"Work item ${workItem.getUri} is unresolvable. Maybe the configured user has no read access in this project.")
    // Reflection mirror over this work item, shared by all getter calls below.
    val im = m.reflect(workItem)

    val properties = propertyDefs.filter(_.name!="linkRole").map { p =>
      p.name -> propertyValue(p, resourceTypeR, workItem, im)
    }.toMap

    // updatedAtEndpoint holds the item's last update time in milliseconds.
    Resource(resourceTypeR, properties=properties, changeOrigResourceTypeRun = resourceTypeR, ownHyperlink = readOwnHyperlink(resourceTypeR, workItem), updatedAtEndpoint = workItem.getUpdated.getTimeInMillis)
  }

  /**
   * Builds a new WorkItem from the resource's properties; uri decides later whether it is created
   * or updated.
   */
  def resourceToWi(resource:Resource, updateRichText:Boolean):WorkItem = {

    val workItem:WorkItem = new WorkItem()
    updateWiByResource(workItem, resource, updateRichText)
  }

  /**
   * Copies the inbound properties of the resource onto the given work item and returns it. Only
   * properties present in the resource are touched.
   */
  def updateWiByResource(workItem:WorkItem,resource:Resource, updateRichText:Boolean):WorkItem = {

    // Custom field types are fetched only when a non-priority number field needs its exact type,
    // and at most once per call.
    lazy val customFields = trackerWS.getDefinedCustomFieldTypes(projectName, resource.resourceTypeRun.resourceTypeRef.resourceTypeName)

    // Custom fields are merged into the item's custom field array by key, replacing the value of
    // an existing key. Built-in fields go through their setter, e.g. "dueDate" calls setDueDate; a
    // null value clears the field on the server instead.
    def setWorkItemField(field:String, value:Any, workItem:WorkItem, im:ru.InstanceMirror):Unit = {
      if (isCustomProperty(field)) {
        val customFields = Option(workItem.getCustomFields).getOrElse(Array[Custom]())
        val map = mutable.Map[String,Custom]()
        // Keyed by field name, so each key appears once in the array written back.
        map ++= customFields.map(c=>c.getKey->c).toMap
        customFields.find(_.getKey==field) match {
          case None => {
            val c = new Custom()
            c.setKey(field)
            c.setValue(value)
            map ++= Map(field->c)
          }
          case Some(c) => {
            c.setValue(value)
          }
        }
        workItem.setCustomFields(map.values.toArray)
      } else {
        if (value==null) {
          setPropertyToNull(workItem,field)
        } else {
          val methodName = "set" + field.capitalize
          // A field name with no declared setter makes asMethod fail; setValue's handler then
          // rethrows it with the property name.
          val mm = ru.typeOf[WorkItem].decl(ru.TermName(methodName)).asMethod
          im.reflectMethod(mm)(value)
        }
      }
    }

    // Writes one property according to its data type. Properties missing from the resource are
    // left alone; array, link, comment, attachment and category types are skipped here and handled
    // elsewhere.
    def setValue(p: PropertyDef, workItem: WorkItem, resource:Resource, updateRichText:Boolean,
                 resourceTypeRun:ResourceTypeR, im:ru.InstanceMirror, customFields: => Array[CustomFieldType]):Unit = {
      try {
        def cal(millis: Long) = {
          val c = java.util.Calendar.getInstance()
          c.setTimeInMillis(millis)
          c
        }

        p.dataType match {
          case PropType.STRING => resource.properties.get(p.name) match {
            case Some(v) => p.name match {
              // Computed or derived fields are logged and not written.
              case "documentName" => Logger.error("Writing to property: documentName is not supported.")
              case "documentSpace" => Logger.error("Writing to property: documentSpace is not supported.")
              case "outlineNumber" => Logger.error("Writing to property: outlineNumber is not supported.")
              case "author" => Logger.error("Writing to property: author is not supported.")
              case _ => setWorkItemField(p.name, v.asInstanceOf[String], workItem, im)
            }
            case None =>
          }
          case PropType.TEXT => resource.properties.get(p.name) match {
            case Some(text) =>
              // Rich text is written only when updateRichText is set, always as "text/html".
              if (updateRichText) {
                if (text==null) {
                  setPropertyToNull(workItem, p.name)
                } else {
                  setWorkItemField(p.name, new Text("text/html", text.asInstanceOf[String], false), workItem, im)
                }
              }
            case None =>
          }
          case PropType.NUMBER => resource.properties.get(p.name) match {
            case Some(null) => setPropertyToNull(workItem, p.name)
            case Some(decimal:BigDecimal) =>
              // The exact number type decides the Java value, e.g. 3.0 for an "int" field becomes
              // 3. "priority" is always written as PriorityOptionId, e.g. 50.0 becomes "50.0". A
              // missing custom field definition or another type raises an error.
              val fieldType = if (p.name=="priority") "PriorityOptionId" else {
                customFields.find(_.getId == p.name).map(_.getType.getLocalPart).getOrElse(throw new RuntimeException(s"Custom field ${p.name} not found."))
              }
              val value = fieldType match {
                case "int" => decimal.intValue
                case "float" => decimal.floatValue
                case "Currency" => decimal.bigDecimal
                case "PriorityOptionId" => new PriorityOptionId(decimal.toString())
                case t => throw new RuntimeException(s"Cant update ${p.name} ($t) as number.")
              }
              setWorkItemField(p.name, value, workItem, im)
            case None =>
          }
          case PropType.TIME => resource.properties.get(p.name) match {
            case Some(null) => setPropertyToNull(workItem, p.name)
            // Milliseconds are wrapped in a Calendar in the JVM's default time zone.
            case Some(v) => setWorkItemField(p.name, cal(v.asInstanceOf[Long]), workItem, im)
            case None =>
          }
          case PropType.DATE =>
            resource.properties.get(p.name) match {
              case Some(null) => setPropertyToNull(workItem, p.name)
              // A zero date is treated like null and clears the field.
              case Some(0) => setPropertyToNull(workItem, p.name)
              case Some(v) => setWorkItemField(p.name, new java.util.Date(v.asInstanceOf[Long]), workItem, im)
              case None =>
            }
          case PropType.TIME_POINT =>
            resource.properties.get(p.name) match {
              case Some(null) => setPropertyToNull(workItem, p.name)
              case Some(v) =>
                val timePoint = new TimePoint()
                timePoint.setId(v.asInstanceOf[String])
                setWorkItemField(p.name, timePoint, workItem, im)
              case None =>
            }
          case PropType.ENUM =>
            resource.properties.get(p.name) match {
              case Some(null) => setPropertyToNull(workItem, p.name)
              case Some(v) => setWorkItemField(p.name, new EnumOptionId(v.asInstanceOf[String]), workItem, im)
              case None =>
            }
          case PropType.PRIORITY_ENUM =>
            resource.properties.get(p.name) match {
              case Some(null) => setPropertyToNull(workItem, p.name)
              case Some(v) => setWorkItemField(p.name, new PriorityOptionId(v.asInstanceOf[String]), workItem, im)
              case None =>
            }
          case PropType.BOOLEAN =>
            resource.properties.get(p.name) match {
              case Some(v) => setWorkItemField(p.name, v.asInstanceOf[String], workItem, im)
              case None =>
            }
          case PropType.PROJECT_NAME =>
            // A null project name falls back to the project of the resource type run.
            if (resource.properties.contains("projectName")) {
              val projectName = resource.properties("projectName").asInstanceOf[String] match {
                case name:String => name
                case null => resourceTypeRun.projectName
              }
              val project = getProject(projectName)
              workItem.setProject(project)
            }
          case PropType.LINK_ROLE => ()
          case PropType.LINKS => ()
          case PropType.COMMENTS => ()
          case PropType.ATTACHMENTS => ()
          case PropType.ARRAY_OF_USERS => ()
          // A custom string array (multi-value enum) is written here; assignees in the second phase.
          case PropType.ARRAY_OF_STRINGS => if (p.name != "assignee") resource.properties.get(p.name).foreach(v =>
            setWorkItemField(p.name, v.asInstanceOf[Seq[String]].map(new EnumOptionId(_)).toArray, workItem, im))
          case PropType.CATEGORIES => ()
          case _ =>  Logger.error(s"unmatched property ${p.dataType}")
        }
      } catch {
        // Any failure is rethrown with the property name in its message.
        case ex:Exception => throw new Exception(s"setValue failed on property: ${p.name} - ${ex.getMessage}")
      }
    }

    val resourceTypeRun = resource.resourceTypeRun
    val im = m.reflect(workItem)

    // The uri is set before all other fields. setPropertyToNull only acts once the item has a uri,
    // so this order lets null values clear fields on existing items. On new items, null values are
    // dropped.
    val inPropertyDefs = resourceTypeRun.inPropertyDefs
    val uriProperty = inPropertyDefs.find(p => p.name=="uri")
    if (uriProperty.isDefined) {
      setValue(uriProperty.get, workItem, resource, updateRichText, resourceTypeRun, im, customFields)
    }
    inPropertyDefs.filter(p => p.name!="uri")
      .foreach( p => setValue(p, workItem, resource, updateRichText, resourceTypeRun, im, customFields))
    workItem
  }

  /**
   * Runs after the item exists on the server. It brings categories and assignees in line with the
   * resource by adding and removing single entries, adds missing hyperlinks, and returns the
   * resource with its UI hyperlink.
   */
  override def updateSecondPhase(resource: Resource, current:Option[Resource]):Resource = {
    // The stored item is loaded at most once; writeOtherHyperlinks and readOwnHyperlink below
    // always force the load.
    lazy val currentWI = getWorkItemByUri(resource.identifier)

    def setSecondPhaseValue(p: PropertyDef, resource: Resource, currentWI: => WorkItem): Unit = {
      try {
        p.dataType match {
          case PropType.CATEGORIES =>
            resource.properties.get(p.name) match {
              case Some(v) =>
                // Both sides are diffed, e.g. incoming [a, b] against existing [b, c] adds a and
                // removes c; b is left untouched.
                val incomingIds = v.asInstanceOf[Seq[String]].toList
                val existingIds = if (currentWI==null || currentWI.getCategories==null) Nil else currentWI.getCategories.map(c=>c.getId).toList
                incomingIds.diff(existingIds).foreach { id => trackerWS.addCategory(resource.identifier,id) }
                existingIds.diff(incomingIds).foreach { id => trackerWS.removeCategory(resource.identifier,id) }
              case None =>
            }
          case PropType.ARRAY_OF_STRINGS =>
            resource.properties.get(p.name) match {
              case Some(v) =>
                p.name match {
                  // Only "assignee" is handled for string arrays here. Other names are custom
                  // fields, written in the first phase.
                  case "assignee" =>
                    val incomingUserIds = v.asInstanceOf[Seq[String]]
                    val existingUserIds = if (currentWI==null || currentWI.getAssignee==null) Seq() else currentWI.getAssignee.map(u=>u.getId).toSeq
                    incomingUserIds.diff(existingUserIds).foreach { id => trackerWS.addAssignee(resource.identifier,id) }
                    existingUserIds.diff(incomingUserIds).foreach { id => trackerWS.removeAssignee(resource.identifier,id) }
                  case _ =>
                }
              case None =>
            }
          // User arrays are compared against the item's assignees whatever the property name.
          case PropType.ARRAY_OF_USERS =>
            resource.properties.get(p.name) match {
              case Some(v) =>
                val incomingUserIds = v.asInstanceOf[Seq[String]]
                val existingUserIds = if (currentWI==null || currentWI.getAssignee==null) Seq() else currentWI.getAssignee.map(u=>u.getId).toSeq
                incomingUserIds.diff(existingUserIds).foreach { id => trackerWS.addAssignee(resource.identifier,id) }
                existingUserIds.diff(incomingUserIds).foreach { id => trackerWS.removeAssignee(resource.identifier,id) }
              case None =>
            }
          case _ => Logger.error(s"unmatched property ${p.dataType}")
        }
      } catch {
        case ex:Exception => throw new Exception(s"setValue failed on property: ${p.name} - ${ex.getMessage}")
      }

    }

    val resourceTypeRun = resource.resourceTypeRun
    // Only array and category properties are handled in this second phase; the first phase skips
    // them, except custom string arrays.
    resourceTypeRun.inPropertyDefs.filter(p => List(PropType.ARRAY_OF_USERS,PropType.ARRAY_OF_STRINGS,PropType.CATEGORIES).contains(p.dataType))
        .foreach( p => setSecondPhaseValue(p, resource, currentWI))

    writeOtherHyperlinks(resource, currentWI)

    resource.copy(ownHyperlink = readOwnHyperlink(resourceTypeRun, currentWI))
  }

  /**
   * Clears one field on the server. It does nothing while the item has no uri, e.g. before it is
   * created.
   */
  def setPropertyToNull(wi:WorkItem, propertyName:String):Unit = {
    if (wi.getUri != null)
      trackerWS.setFieldsNull(wi.getUri, Array[String](propertyName))
  }

  /**
   * Returns a new resource whose "uri" and "id" entries take the work item's values. Keys not
   * already present are not added.
   */
  def updateResourceByWi(resource: Resource, workItem: WorkItem):Resource = {
    Resource(resource.resourceTypeRun, resource.normResourceId,
      properties = resource.properties.map { keyValue =>
        keyValue match {
          case ("uri",_) => "uri"->workItem.getUri
          case ("id",_) => "id"->workItem.getId
          case (key,value) => key->value
        }
      },
      changeOrigResourceTypeRun = resource.changeOrigResourceTypeRun)
  }

  /**
   * Downloads an attachment with basic authentication by collecting the streamed chunks into one
   * array. It blocks the calling thread for up to 120 seconds, and a timeout raises an exception.
   */
  def attachmentBody(attachment:tracker.Attachment):Array[Byte] = {
    import play.api.libs.ws._
    import play.api.Play.current
    import scala.concurrent.Await
    import scala.concurrent.duration._
    import scala.concurrent.ExecutionContext.Implicits.global
    import play.api.libs.iteratee._

    val response = play.api.libs.ws.WS.url(attachment.getUrl).withAuth(auth.username,auth.password,WSAuthScheme.BASIC)
      .getStream().flatMap { case (response, body) =>
      // Collect the body bytes
      body |>>> Iteratee.fold[Array[Byte], ArrayBuffer[Byte]](new ArrayBuffer[Byte]()) {
        (result, bytes) => {
          result ++= bytes
        }

      }
    }.map(i => i.toArray)
    Await.result(response,120.second)

  }

  /**
   * Applies added, updated and deleted attachments, with each body Base64-decoded. It returns, for
   * every added file, the embedded URL it is expected to get.
   */
  override def updateAttachments(identifier: String, added: Seq[Attachment], updated: Iterable[Attachment], deleted: Iterable[Attachment], existing: Iterable[Attachment]):Map[String,String] = {
    added.foreach { a =>
      trackerWS.createAttachment(identifier,a.fileName,a.title,Base64.decode(a.data))
    }
    updated.foreach { a => trackerWS.updateAttachment(identifier, a.identifier, a.fileName, a.title, Base64.decode(a.data))}
    deleted.foreach { a => trackerWS.deleteAttachment(identifier, a.identifier)}

    loadEmbeddedUrls(added,existing)
  }

  /**
   * Predicts embedded URLs for new attachments by continuing the numbering of existing identifiers
   * of the form "<number>-<name>". For example, existing "3-a.png" and "7-b.png" give next id 8,
   * so added c.png and d.png map to "workitemimg:8-c.png" and "workitemimg:9-d.png". Identifiers
   * without that form are ignored, and with none the numbering starts at 1.
   */
  def loadEmbeddedUrls(added:Iterable[Attachment],existing:Iterable[Attachment]) = {
    val Pattern = """(\d*)-.*""".r
    val ids = existing.map(_.identifier).flatMap { i =>
      i match {
        case Pattern(id) => Some(id.toInt)
        case _ => None
      }
    }
    val nextId = ids.fold(0)(math.max) + 1
    added.zipWithIndex.map { case (a,i) =>
      a.fileName -> s"workitemimg:${nextId+i}-${a.fileName}"
    }.toMap
  }

}
