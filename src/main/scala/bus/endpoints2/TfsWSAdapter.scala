/*
 * Turns TFS work items into bus resources and writes resource changes back to TFS. query gathers
 * the items of one work item type that changed after a timestamp, plus items that became link
 * targets since then, and converts each through wiToResource. Each write path
 * (writeResourceToEndpoint, updateLinks, updateAttachments, createComment, writeOtherHyperlinks)
 * loads the work item by URI, changes it and saves it. resourceTypeHeaders and resourceTypeDetail
 * describe the available types and fields from the metadata handler. Both handlers are lazy, so no
 * connection is made until first use, and the transaction hooks do nothing because every write
 * saves on its own.
 */
package bus.endpoints2

import java.io.File
import java.nio.file.{Files, StandardOpenOption}
import java.text.SimpleDateFormat
import java.util
import java.util.{Date, Locale, TimeZone}

import tfs.IWorkItemHandler

import tfs.MetaDataHandler
import tfs.WorkItemHandler

import bus.models._
import bus.run.{ResourceTypeR, BusInstance}
import bus.utils.Base64
import com.microsoft.tfs.core.clients.workitem.fields.{FieldDefinition, FieldType}
import com.microsoft.tfs.core.clients.workitem.link.{Hyperlink, LinkCollection, LinkFactory, RelatedLink, WorkItemLinkTypeEnd}
import com.microsoft.tfs.core.clients.workitem.query.WorkItemLinkInfo
import com.microsoft.tfs.core.clients.workitem.revision.Revision
import com.microsoft.tfs.core.clients.workitem.wittype.WorkItemType
import com.microsoft.tfs.core.clients.workitem.WorkItem
import com.microsoft.tfs.core.clients.workitem.files.{Attachment, AttachmentFactory}
import org.apache.commons.io.FileUtils
import play.api.Logger
import play.api.libs.json.JsNull

import scala.collection.JavaConversions._
import scala.util.matching.Regex

class TfsWSAdapter(bus: BusInstance, endpoint: Endpoint) extends GenericEndpoint(bus, endpoint) with CommentSupport {

  /**
   * Binds the generic endpoint's work item type to the TFS WorkItem, so readOwnHyperlink and
   * writeOtherHyperlinks take a WorkItem.
   */
  type TrackerWI = WorkItem

  /**
   * Both handlers are built from the same endpoint URL, project and credentials on first access.
   */
  lazy val wiHandler: IWorkItemHandler = new WorkItemHandler(endpoint.url, endpoint.projectName, endpoint.username, endpoint.password)
  lazy val metaHandler = new MetaDataHandler(endpoint.url, endpoint.projectName, endpoint.username, endpoint.password)

  /**
   * Lets a Scala List[String] be passed where a Java list is expected; Arrays.asList returns a
   * fixed-size view.
   */
  implicit def convertScalaListToJavaList(aList: List[String]): java.util.List[String] = java.util.Arrays.asList(aList: _*)

  /**
   * Nothing is buffered: each write calls save or updateWorkItem itself, so commit and rollback
   * have nothing to do.
   */
  override def txStart() = {}

  override def txCommit() = {}

  override def txRollback() = {}

  /**
   * Returns the items changed after incrementFrom, plus items of the same type that became targets
   * of links added since then. For example, if link 5→9 appeared after the increment and item 9
   * passes the filter but did not change, 9 is still returned.
   */
  override def query(resourceTypeRun: ResourceTypeR, customQuery: String, incrementFrom: Long, filter: (String) => Boolean): List[Resource] = {
    val wiType = resourceTypeRun.resourceTypeRef.resourceTypeName
    // Milliseconds are written as a literal "00", and times are formatted in the endpoint's time
    // zone, so the WIQL date matches the server's view.
    val dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.00", Locale.ENGLISH)
    dateFormat.setTimeZone(TimeZone.getTimeZone(endpoint.timeZoneOrServerDefault()))
    val date = dateFormat.format(new Date(incrementFrom))
    // The epoch date makes queryString0 match every item of the type, whatever its change date; it
    // is run only when new links exist.
    val date0 = dateFormat.format(new Date(0))
    val queryString = constructQuery(wiType, customQuery, date)
    val queryString0 = constructQuery(wiType, customQuery, date0)

    // The Set removes duplicate IDs before each item is reloaded.
    val wiQuery: Set[WorkItem] = wiHandler.queryWorkItemsIds(queryString, incrementFrom)
      .filter(wi => filter(wi.getURI))
      .toSet

    // One link query reads the links as of the increment time (ASOF) and the other reads the
    // current ones; their difference is the links added in between.
    val linksAtTimeQueryString = constructQueryLinks(wiType, date)
    val linksNowQueryString = constructQueryLinks(wiType, null)

    val wiLinksAtTimeArrayOrNull = wiHandler.queryWorkItemLinks(linksAtTimeQueryString)
    val wiLinksNowArrayOrNull = wiHandler.queryWorkItemLinks(linksNowQueryString)

    // The handler can return null instead of an empty array, so null becomes an empty list and
    // diff still works.
    def convertArrayOrNullToList(arrayOrNull: Array[WorkItemLinkInfo]): List[WorkItemLinkInfo] =
      if (arrayOrNull == null) List() else arrayOrNull.toList

    val wiLinksAtTime = convertArrayOrNullToList(wiLinksAtTimeArrayOrNull)
    val wiLinksNow = convertArrayOrNullToList(wiLinksNowArrayOrNull)

    // Links added since the increment point
    val wiLinks = wiLinksNow.diff(wiLinksAtTime).filter(_.getSourceID > 0)

    // The query selects only Id and ChangedDate, so each item is fetched again in full before
    // conversion.
    val resources = wiQuery.toList.map(w => wiToResource(wiHandler.getWorkItem(w.getID), resourceTypeRun, resourceTypeRun.outPropertyDefs))
    (if (wiLinks.nonEmpty) {
      // Link targets count only if they are of this type and pass the caller's filter, so this
      // gathers every such ID.
      val allValidIds = wiHandler.queryWorkItemsIds(queryString0, 0L).filter(wi => filter(wi.getURI)).toList.map(_.getID)

      val idsFromLinks = wiLinks.map(x => x.getTargetID)
      // Targets already returned as changed items are subtracted, so no item appears twice.
      val validIdsFromLinks = idsFromLinks.intersect(allValidIds).toSet -- wiQuery.map(_.getID)

      resources ++ validIdsFromLinks.map(id => wiToResource(wiHandler.getWorkItem(id), resourceTypeRun, resourceTypeRun.outPropertyDefs))
    } else {
      resources
    })
  }

  /**
   * A non-empty customQuery is appended after AND, so it must be a bare WIQL condition; null or
   * empty adds nothing. The date comparison is strict, so an item changed exactly at the increment
   * is not matched.
   */
  def constructQuery(wiType: String, customQuery: String, date: String): String = {
    val standardQuery =
      s"""SELECT [System.Id], [System.ChangedDate]
         |FROM WorkItems
         |WHERE [Team Project] = '${endpoint.projectName}'
         |AND [Work Item Type] = '$wiType'
         |AND [System.ChangedDate] > '$date'
      """.stripMargin
    if(customQuery!=null && customQuery!=""){
        standardQuery + " AND " +customQuery
    }else{
        standardQuery
    }
  }

  /**
   * A null date gives the current links; otherwise ASOF gives the links as they were at that time.
   * Only the source is restricted by project and type.
   */
  def constructQueryLinks(wiType: String, date: String): String = {
    if (date == null) {
      s"""SELECT *
         |FROM WorkItemLinks
         |WHERE Source.[System.TeamProject] = '${endpoint.projectName}'
         |AND Source.[System.WorkItemType] = '$wiType'
      """.stripMargin
    } else {
      s"""SELECT *
         |FROM WorkItemLinks
         |WHERE Source.[System.TeamProject] = '${endpoint.projectName}'
         |AND Source.[System.WorkItemType] = '$wiType'
         |ASOF '$date'
      """.stripMargin
    }
  }

  /**
   * Builds one value per property definition; updatedAtEndpoint needs a "Changed Date" field
   * holding a Date.
   */
  def wiToResource(workItem: WorkItem, resourceTypeR: ResourceTypeR, propertyDefs: Seq[PropertyDef]): Resource = {
    // Adjusts TFS HTML. img and br tags are self-closed (<img src="a"> becomes <img src="a"/>),
    // anchors with an unquoted class get target="_top" and a quoted class, and a space follows
    // each colon inside style attributes ("color:red" becomes "color: red").
    def cleanRichText(text: String): String = {
      val stylePattern = new Regex( """(?s)(<[^>]*style=")([^"]*)("[^>]*>)""", "start", "style", "end")
      val fixed = text
        .replaceAll( """<(img|br)([^>]*)>""", "<$1$2/>")
        .replaceAll( """(<a href="[^"]*") class=([^">]*)""", """$1 target="_top" class="$2"""")
      stylePattern.replaceAllIn(fixed, (m: Regex.Match) =>
        m.group("start") + m.group("style").replaceAll(":([^ ])", ": $1") + m.group("end"))
    }

    def propertyValue(p: PropertyDef): Any = {
      p.dataType match {
        case PropType.STRING => p.name match {
          case "uri" => workItem.getURI
          // Only fields the work item has are read; any other STRING property yields Unit.
          case name if workItem.getFields.contains(p.name) => getFieldValue(workItem, p.name).asInstanceOf[String]
          case _ => ()
        }
        case PropType.TEXT => getFieldValue(workItem, p.name) match {
          case richText: String => cleanRichText(richText)
          case x => null
        }
        // Dates become epoch milliseconds; any other value gives null.
        case PropType.TIME => getFieldValue(workItem, p.name) match {
          case date: java.util.Date => date.getTime
          case _ => null
        }
        case PropType.ENUM => p.name match {
          // "type" comes from the work item type, not from a field.
          case "type" => workItem.getType.getName
          case _ => getFieldValue(workItem, p.name) match {
            case value: AnyRef => value.toString
            case _ => null
          }
        }
        // Integer and Double fields both become BigDecimal, for example 3 becomes BigDecimal(3).
        case PropType.NUMBER => getFieldValue(workItem, p.name) match {
          case integer: Integer => BigDecimal(integer.intValue())
          case double: java.lang.Double => BigDecimal(double.doubleValue)
          case null => null
          case x =>
            Logger.error("Invalid numeric type: " + x.getClass)
        }
        case PropType.LINK_ROLE => ()
        // Only links between work items are read, and only those whose type passes
        // includedLinkType. Each target is fetched to get its URI, and hyperlinks and other link
        // kinds are dropped.
        case PropType.LINKS =>
          workItem.getLinks.flatMap {
            case link: RelatedLink =>
              val linkType = metaHandler.getLinkType(link.getWorkItemLinkTypeID)
              if (includedLinkType(linkType)) Some(Link(null, null, linkType.getImmutableName, wiHandler.getWorkItem(link.getTargetWorkItemID).getURI))
              else None
            case _ => None
          }.toSeq
        // Both project name types take the resource type's project, not the work item's.
        case PropType.PROJECT_NAME => resourceTypeR.projectName
        case PropType.TFS_PROJECT_NAME => resourceTypeR.projectName
        // Every attachment's content is downloaded and inlined as Base64, so reading costs one
        // download per attachment.
        case PropType.ATTACHMENTS =>
          workItem.getAttachments.map(a =>
            _root_.bus.models.Attachment(a.getFileID.toString, a.getFileName, a.getComment, data = createTempFileReceiveBytes(a), embeddedUrl = a.getURL.toString)
          ).toList
        case PropType.COMMENTS =>
          // One comment comes from each revision whose field value is a String.
          // "<b>Fix</b><br/>Done" gives the title "Fix" and the text "Done". Without a bold prefix,
          // the whole value becomes the text.
          workItem.getRevisions.iterator().map { revision: Revision =>
            revision.getField(p.name).getValue match {
              case comment: String =>
                // All parts are optional, so group 2 or group 4 is null when absent; "<b>Fix</b>"
                // alone gives the title "Fix" and null text.
                val pattern = """(?s)^(<b>([^>]*)</b>)?(<br/?>)?(.+)?$""".r
                pattern.findFirstMatchIn(comment) match {
                  case Some(firstMatch) => Some(
                    Comment(
                      title = firstMatch.group(2),
                      text = firstMatch.group(4),
                      contentType = "text/html")
                  )
                  case None =>
                    Logger.error(s"Unexpected error: Failed to parse comment content '$comment'.")
                    None
                }
              case x => None
            }
          }.flatten.toList
        // Any other known type is passed through as the raw field value.
        case dataType if dataType != null =>
          Logger.debug("Parsed unknown field: " + p.name + " Datatype: " + p.dataType + " value: " + getFieldValue(workItem, p.name))
          getFieldValue(workItem, p.name)
        // A null data type yields JsNull.
        case _ =>
          Logger.error(s" dataType ${
            p.dataType
          } is not known.")
          JsNull
      }
    }

    new Resource(
      resourceTypeRun = resourceTypeR,
      properties = propertyDefs.map(p => p.name -> propertyValue(p)).toMap,
      changeOrigResourceTypeRun = resourceTypeR,
      ownHyperlink = readOwnHyperlink(resourceTypeR, workItem),
      updatedAtEndpoint = workItem.getFields.getField("Changed Date").getValue().asInstanceOf[Date].getTime()
    )
  }

  /**
   * "projectName" is not a TFS field; it is resolved from the work item's project. Any other name
   * is looked up in the fields.
   */
  def getFieldValue(workItem: WorkItem, fieldName: String): Any = {
    if (fieldName.equals("projectName")) workItem.getProject.getName else workItem.getFields.getField(fieldName).getValue
  }

  /**
   * Keeps reverse ends and non-directional types (whose opposite end is the type itself) and drops
   * forward ends, so each link type is reported once. Reading links and resourceTypeDetail both
   * use it, so read roles match the offered enum values.
   */
  private def includedLinkType(linkType: WorkItemLinkTypeEnd): Boolean =
    !linkType.isForwardLink || linkType.getOppositeEnd.equals(linkType)

  /**
   * Writes the bytes from the attachment to a file in the temp directory, reads the file as byte array
   * and return the BAse64 encoded data. The temp file is deleted.
   * @param attachment The attachment
   * @return The Base64 encoded attachment data
   */
  def createTempFileReceiveBytes(attachment: Attachment): String = {
    // The file name goes into the temp file prefix; finally removes the file even when the
    // download or read fails.
    val filePath = Files.createTempFile("TFS_ATTACHMENT_" + attachment.getFileName, null)
    try {
      attachment.downloadTo(filePath.toFile)
      Base64.encode(Files.readAllBytes(filePath))
    } finally filePath.toFile.delete()
  }

  /**
   * @see [[GenericEndpoint#readOwnHyperlink]]
   */
  override def readOwnHyperlink(resourceTypeR: ResourceTypeR, wi: TrackerWI): String = {
    // Uses the resource type's endpoint rather than this adapter's endpoint field.
    s"${resourceTypeR.endpoint.url}/${resourceTypeR.endpoint.projectName}/_workitems#_a=edit&id=${wi.getID}"
  }

  /**
   * Reloads the item by identifier, adds missing hyperlinks, then returns the resource with its
   * own hyperlink set.
   */
  override def updateSecondPhase(resource: Resource, current: Option[Resource]): Resource = {
    val workItem: WorkItem = wiHandler.getWorkItemByUri(resource.identifier)
    writeOtherHyperlinks(resource, workItem)

    resource.copy(
      ownHyperlink = readOwnHyperlink(resource.resourceTypeRun, workItem))
  }

  /**
   * The passed work item is not used; the item is reloaded by identifier. Only URLs not already
   * present as hyperlinks are added, and the item is saved only if something changed.
   */
  override def writeOtherHyperlinks(resource: Resource, wi: TrackerWI) = {
    val incoming = resource.otherHyperlinks
    val workItem = wiHandler.getWorkItemByUri(resource.identifier)
    val existing = workItem.getLinks.toList collect { case hl: Hyperlink => hl.getLocation }
    val comment = "Created by Polarion SYNCHRONIZER"

    for (url <- incoming diff existing) {
      workItem.getLinks.add(LinkFactory.newHyperlink(url, comment, true));
    }

    if (workItem.isDirty) workItem.save()
  }

  /**
   * Comments are HTML, in the same bold-title and br form that wiToResource parses back.
   */
  override def useHtmlForComments = true

  /**
   * Writes the comment as the field's new value. Title "Fix" with text "Done" gives
   * "<b>Fix</b><br/>Done", a title alone gives "<b>Fix</b>", and no title gives just the text.
   * Each save adds a revision, which is where wiToResource reads comments from.
   */
  override def createComment(identifier: String, attribute: String, c: Comment): Unit = {
    val workItem = wiHandler.getWorkItemByUri(identifier)
    workItem.getFields.getField(attribute).setValue(
      c.title match {
        case null => c.text
        case _ => c.text match {
          case null => s"<b>${c.title}</b>"
          case _ => s"<b>${c.title}</b><br/>${c.text}"
        }
      })
    workItem.save()
  }

  /**
   * A resource without "uri" creates a new item whose type comes from its properties. After
   * updateWorkItem, a created resource gets its uri, ID and projectName from the saved item; an
   * updated one is returned unchanged.
   */
  override def writeResourceToEndpoint(resource: Resource, current: Option[Resource], updateRichText: Boolean): Resource = {
    val uri = resource.properties.get("uri").orNull
    val workItem =
      if (uri == null) createItem(collection.mutable.Map(resource.properties.toSeq: _*))
      else wiHandler.getWorkItemByUri(uri.asInstanceOf[String])
    val created: Boolean = uri == null

    updateWiByResource(workItem, resource, updateRichText)
    val action = if (created) "create" else "update"

    wiHandler.updateWorkItem(workItem, action)
    Logger.info(s"workItem was ${action}d: " + workItem.getURI)

    if (created) updateResourceByWi(resource, workItem) else resource
  }

  /**
   * "type" is preferred over "Work Item Type"; if neither is present, a null type is passed to the
   * handler.
   */
  def createItem(workItem: util.Map[String, Any]): WorkItem = {
    val wiType = if (workItem.containsKey("type")) {
      workItem.get("type").asInstanceOf[String]
    } else {
      workItem.get("Work Item Type").asInstanceOf[String]
    }
    wiHandler.createWorkItem(wiType)
  }

  /**
   * Only "uri", "ID" and "projectName" keys that already exist are replaced with the saved item's
   * values; missing keys are not added.
   */
  def updateResourceByWi(resource: Resource, wi: WorkItem): Resource = {
    Resource(
      resource.resourceTypeRun,
      resource.normResourceId,
      resource.properties.map {
        case ("uri", v) if wi != null => ("uri", wi.getURI)
        case ("ID", v) if wi != null => ("ID", wi.getID)
        case ("projectName", v) if wi != null => ("projectName", wi.getProject.getName)
        case (name, v) => (name, v)
      },
      resource.changeOrigResourceTypeRun
    )
  }

  /**
   * For each writable property present in the resource, mapSomeValue either converts the value or
   * returns None to skip it, and setField writes the result. Properties missing from the resource
   * leave their fields untouched.
   */
  def updateWiByResource(workItem: WorkItem, resource: Resource, updateRichText: Boolean): WorkItem = {
    def mapSomeValue(propertyDef: PropertyDef, value: Any): Option[Any] = propertyDef.dataType match {
      case PropType.STRING => propertyDef.name match {
        case "uri" => None
        case _ => Some(value)
      }
      // Rich text is written only when updateRichText is set; otherwise the field keeps its value.
      case PropType.TEXT => if (updateRichText) {
        value match {
          case null => Some(null)
          case v => Some(value.asInstanceOf[String])
        }
      } else {
        None
      }
      // The value must be a Long; 0 stands for no date and clears the field.
      case PropType.TIME => Some(value.asInstanceOf[Long] match {
        case 0L => null
        case millis => new java.util.Date(millis)
      })
      case PropType.ENUM => propertyDef.name match {
        case "type" =>
          workItem.getFields.getField("Work Item Type").setValue(value.asInstanceOf[String])
          None // Type is set on creation of the WorkItem
        case _ => Some(value)
      }
      // A BigDecimal is converted to the field's declared type, for example 2.7 into an INTEGER
      // field gives 2. Values of any other class are skipped.
      case PropType.NUMBER => workItem.getFields.getField(propertyDef.name) match {
        case field if value.isInstanceOf[BigDecimal] => field.getFieldDefinition.getFieldType match {
          case FieldType.INTEGER => Some(value.asInstanceOf[BigDecimal].toInt)
          case FieldType.DOUBLE => Some(value.asInstanceOf[BigDecimal].toDouble)
          case _ => throw new RuntimeException(s"Expected a integer or double field, no $field.")
        }
        case field => None
      }
      case PropType.PROJECT_NAME => None
      case PropType.LINK_ROLE => None
      case PropType.LINKS => None // Links are written in updateLinks
      case PropType.COMMENTS => None // Comments are written through createComment
      case PropType.ATTACHMENTS => None // Attachments are written through updateAttachments
      case dataType => throw new RuntimeException(s"Unsupported property type: $dataType")
    }

    def mapValue(p: PropertyDef): Option[(String, Any)] = resource.properties.get(p.name) flatMap { value => mapSomeValue(p, value) map { mapped => (p.name, mapped) } }

    // Editable fields are set, and an NPE from TFS is reported as a value TFS does not allow. A
    // read-only field raises an error only if the value differs, so resending an unchanged
    // read-only value passes.
    def setField(workItem: WorkItem, name: String, value: Any): Unit = {
      val field = workItem.getFields.getField(name)
      if (field.isEditable) {
        try {
          field.setValue(value)
        } catch {
          case ex: NullPointerException => throw new RuntimeException(s"Field $name can't be set to the value $value (value does not exist in TFS).")
          case ex: Exception => throw new RuntimeException(s"Field $name can't be set to the value $value.")
        }
      } else if (field.getValue != value) {
        if (field.getReferenceName.equals("System.NodeName")) {
          val id = workItem.getID
          throw new RuntimeException(s"Work item $id: Field $name can't be set to value $value.")
        }
        throw new RuntimeException(s"Field $name can't be modified.")
      }
    }

    // Fields are written in inPropertyDefs order and saved by the caller.
    resource.resourceTypeRun.inPropertyDefs.flatMap(mapValue).foreach { property =>
      setField(workItem, property._1, property._2)
    }
    workItem
  }

  /**
   * A removed link is matched by target ID and link type ID; if it is missing, that is logged and
   * not thrown. An added link with an unknown role throws. One save at the end applies all
   * changes.
   */
  override def updateLinks(resource: Resource, added: Iterable[Link], removed: Iterable[Link]) {
    def tfsLink(link: Link, workItem: WorkItem): RelatedLink = {
      val linkType: WorkItemLinkTypeEnd = metaHandler.getLinkTypes.get(link.role)
      if (linkType == null) throw new RuntimeException(s"Unknown link type ${
        link.role
      }")
      LinkFactory.newRelatedLink(workItem, wiHandler.getWorkItemByUri(link.identifier), linkType.getID, null, false)
    }

    val workItem = wiHandler.getWorkItemByUri(resource.identifier)
    val links: LinkCollection = workItem.getLinks

    removed foreach { link =>
      val existingRelation = links.find {
        case relatedLink: RelatedLink =>
          relatedLink.getTargetWorkItemID == wiHandler.getWorkItemId(link.identifier) &&
            relatedLink.getWorkItemLinkTypeID == metaHandler.getLinkTypes.get(link.role).getID
        case _ => false
      }
      if (existingRelation.isDefined) {
        links.remove(existingRelation.get)
      } else {
        Logger.error(s"Link to be removed ($link) not found in TFS.")
      }
    }
    added foreach { link =>
      links.add(tfsLink(link, workItem))
    }

    workItem.save()
  }

  /**
   * Reads the writable property set (inPropertyDefs), while query reads outPropertyDefs.
   */
  override def getCurrentEndpointResourceInternal(resourceTypeR: ResourceTypeR, identifier: String): Resource = {

    val workItem = wiHandler.getWorkItemByUri(identifier)
    if (workItem == null) {
      throw new RuntimeException("Failed to load Work Item '" + identifier + "'.")
    } else {
      wiToResource(workItem, resourceTypeR, resourceTypeR.inPropertyDefs)
    }
  }

  /**
   * Returns the text after the last slash, for example ".../WorkItem/42" gives "42"; a URI without
   * a slash is returned whole.
   */
  def getIdFromUri(uri: String): String = {
    uri.substring(uri.lastIndexOf("/") + 1, uri.length)
  }

  /**
   * Connection and project checks are delegated to the metadata handler.
   */
  override def checkEndpointConnection(): Boolean = metaHandler.hasAuthenticated

  override def checkProject(projectName: String): Boolean = metaHandler.checkProject(projectName)

  /**
   * One resource type per TFS work item type, with its name as the label.
   */
  override def resourceTypeHeaders: Seq[ResourceType] = {
    metaHandler.getTypes.map { t =>
      ResourceType.atEndpoint(endpoint, t.getName, label = t.getName)
    }.toSeq
  }

  /**
   * Lists the standard properties, then the type's own fields except the link type field and those
   * already standard, then "links" with the included link types as enum values. Unsupported fields
   * are dropped, and the result is sorted by computed label.
   */
  override def resourceTypeDetail(resourceTypeName: String): Seq[PropertyDef] = {
    val linkTypes = metaHandler.getLinkTypes.filter(includedLinkType).map {
      linkTypeEnd => EnumValueDef(linkTypeEnd.getImmutableName, linkTypeEnd.getName)
    }.toSeq

    val workItemType: WorkItemType = metaHandler.getTypes.find(_.getName == resourceTypeName).
      getOrElse(throw new RuntimeException(s"WorkItemType $resourceTypeName was not found"))

    val fields: Seq[PropertyDef] =
      TfsWSAdapter.standardPropertyList ++ workItemType.getFieldDefinitions.filter { fieldDefinition =>
        !fieldDefinition.getReferenceName.equals("System.Links.LinkType") && !TfsWSAdapter.standardPropertyList.exists { p => p.name == fieldDefinition.getReferenceName }
      }.flatMap(toPropertyDef) ++ Seq(PropertyDef("links", PropType.LINKS, canWrite = true, canRead = true, enumValueDefs = linkTypes))

    fields map { pd =>
      pd.copy(label = pd.labelCalculated)
    } sortBy (_.labelCalculated)

  }

  /**
   * Allowed values become enum values whose name and label are equal. getSupportedType is told
   * whether such values exist, and a null result leaves the field out. Computed fields are
   * read-only.
   */
  def toPropertyDef(field: FieldDefinition): Option[PropertyDef] = {
    val values = field.getAllowedValues map { value => EnumValueDef(value, value) }
    val fieldType = metaHandler.getSupportedType(field, values.nonEmpty)
    if (fieldType == null) {
      None
    } else {
      Some(PropertyDef(
        name = field.getReferenceName,
        label = field.getName,
        dataType = fieldType,
        enumValueDefs = values.toSeq,
        canWrite = !field.isComputed))
    }
  }

  /**
   * Attachments are matched by file name, and an update is a delete followed by a re-add. Deletes
   * run before adds, so a re-added file of the same name survives. Returns the file names and URLs
   * present after saving.
   */
  override def updateAttachments(identifier: String, added: Seq[_root_.bus.models.Attachment], updated: Iterable[_root_.bus.models.Attachment], deleted: Iterable[_root_.bus.models.Attachment], existing: Iterable[_root_.bus.models.Attachment]): Map[String, String] = {
    val workItem = wiHandler.getWorkItemByUri(identifier)

    def deleteTfsAttachment(name: String): Unit = {
      workItem.getAttachments.find {
        _.getFileName == name
      }.fold(()) { attachment =>
        workItem.getAttachments.remove(attachment)
      }
    }

    def createAttachment(att: _root_.bus.models.Attachment, tempDir: File): Boolean = {
      val tempFile = new File(tempDir, att.fileName)
      val basePath = tempDir.getCanonicalFile.toPath
      val filePath = tempFile.getCanonicalFile.toPath
      // Rejects names that resolve outside the temp directory or to the directory itself, such as
      // "../x" or ".".
      if (!filePath.startsWith(basePath) || filePath.equals(basePath)) {
        throw new RuntimeException(s"Invalid attachment file name '${att.fileName}'.")
      }
      Files.write(tempFile.toPath, Base64.decode(att.data), StandardOpenOption.CREATE)
      workItem.getAttachments.add(AttachmentFactory.newAttachment(tempFile, att.title))
    }

    // A temp directory is only needed when attachment content has to be written
    val tempDir = if (added.isEmpty && updated.isEmpty) None else Some(Files.createTempDirectory("TFS_ADD_ATTCHMENTS").toFile)
    // finally removes the temp directory even when a write or save fails.
    try {
      deleted foreach { att =>
        Logger.debug(s"TFS: Deleting attachment ${att.fileName}")
        deleteTfsAttachment(att.fileName)
      }
      updated foreach { att =>
        Logger.debug(s"TFS: Deleting updated attachment ${att.fileName}")
        deleteTfsAttachment(att.fileName)
      }
      tempDir.fold(()) { dir =>
        added foreach { att =>
          Logger.debug(s"TFS: Adding new attachment ${att.fileName}")
          createAttachment(att, dir)
        }
        updated foreach { att =>
          Logger.debug(s"TFS: Re-Adding updated attachment ${att.fileName}")
          createAttachment(att, dir)
        }
      }
      // Saves only when something changed.
      if (workItem.isDirty) workItem.save()
    } finally {
      tempDir.fold(())(FileUtils.deleteDirectory(_))
    }

    workItem.getAttachments.map(a => (a.getFileName, a.getURL.toExternalForm)).toMap

  }

}

/**
 * standardPropertyList holds properties every type offers; system dates, IDs and users are
 * read-only, and "uri" is the identifier.
 */
object TfsWSAdapter {

  val standardPropertyList = List(
    PropertyDef("uri", identifier = true, canWrite = false, canRead = true),
    PropertyDef("attachments", PropType.ATTACHMENTS, canWrite = true, canRead = true),
    PropertyDef("projectName", dataType = PropType.PROJECT_NAME, canWrite = true, canRead = true),
    PropertyDef("type", dataType = PropType.ENUM, canWrite = false, canRead = true),
    PropertyDef("System.AreaId", label = "Area ID", dataType = PropType.NUMBER, canWrite = false, canRead = true),
    PropertyDef("System.ChangedBy", label = "Changed By", dataType = PropType.ENUM, canWrite = false, canRead = true),
    PropertyDef("System.ChangedDate", label = "Changed Date", dataType = PropType.TIME, canWrite = false, canRead = true),
    PropertyDef("Microsoft.VSTS.Common.ClosedDate", label = "Closed Date", dataType = PropType.TIME, canWrite = false, canRead = true),
    PropertyDef("System.CreatedBy", label = "Created By", dataType = PropType.ENUM, canWrite = false, canRead = true),
    PropertyDef("System.CreatedDate", label = "Created Date", dataType = PropType.TIME, canWrite = false, canRead = true),
    PropertyDef("System.IterationId", label = "Iteration ID", dataType = PropType.NUMBER, canWrite = false, canRead = true),
    PropertyDef("System.WorkItemType", label = "Work Item Type", dataType = PropType.ENUM, canWrite = false, canRead = true))
}
