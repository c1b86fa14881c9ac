package bus.endpoints2

import bus.models.{Attachment, PropType, Resource}
import play.Logger

import scala.collection.mutable.ListBuffer
import scala.util.matching.Regex

/**
 * Provides attachment helpers.
 */
trait AttachmentSupport {

  def writeResourceToEndpoint(update: Resource, current: Option[Resource], updateRichText: Boolean = false): Resource

  /**
   * Updates attachments if changed.
   * @param identifier the id of the data endpoint
   * @param existing all existing attachments
   * @return a map of attachment file name  and Url
   */
  def updateAttachments(identifier: String,
                        added: Seq[Attachment],
                        updated: Iterable[Attachment],
                        deleted: Iterable[Attachment],
                        existing: Iterable[Attachment]): Map[String, String]

  /**
   * A regex capturing the part of an img tag before its source attribute, the source itself and the rest of the tag.
   */
  val imgPattern: Regex = new Regex("(?s)(<img[^>]*)src=\"([^\"]*)\"([^>]*)>", "start", "src", "end")

  /**
   * Updates attachments if changed.
   * @param update updated resource possibly with updated attachments
   * @param current the resource in its current state in the database
   * @return the given update
   */
  def updateAttachments(update: Resource, current: Option[Resource]): Resource = {

    // Without an "attachments" property nothing is sent to the attachment store, but rich text is
    // still rewritten using the existing Urls.
    val doUpdate = update.properties.contains("attachments")
    if (doUpdate) {
      Logger.debug("Updating attachments...")
    }

    def toAttachmentMap(resource: Resource) = {
      // Any value that is not a list of Attachment fails the whole update. Among duplicate file
      // names, the last one wins.
      resource.properties.get("attachments").map(_ match {
        case l: List[AnyRef] =>
          l.map(_ match {
            case a: Attachment =>
              (a.fileName, a)
            case o =>
              throw new RuntimeException(s"Invalid attachment: $o")
          })
        case o =>
          throw new RuntimeException(s"Invalid attachments: $o")
      }).fold(Map[String, Attachment]())(s => s.toMap)
    }

    val attachments = toAttachmentMap(update)
    val existingAttachments = current.map(toAttachmentMap).getOrElse(Map())

    val added = ListBuffer[Attachment]()
    val updated = ListBuffer[Attachment]()
    attachments.foreach {
      case (name, attachment) =>
        Logger.debug(s"""Checking attachment ${name}.""")
        existingAttachments.get(name).fold[Unit] {
          Logger.debug(s"""Attachment is new.""")
          added += attachment
        } {
          existing =>
            if (existing.data != attachment.data || existing.title != attachment.title) {
              Logger.debug(s"""Attachment content or title modified.""")
              // Keeping the stored identifier makes this an update of the same attachment rather
              // than a new one.
              updated += attachment.copy(identifier = existing.identifier)
            }
        }
    }
    val deleted = existingAttachments.values.filter(existing => !attachments.contains(existing.fileName))
    val existingAttachmentUrlMap = existingAttachments.map { case(name, attachment) => (name, attachment.embeddedUrl)}
    val attachmentUrlMap = if (doUpdate) {
      // The right side of ++ wins, so Urls returned for added or updated attachments replace the
      // existing ones.
      existingAttachmentUrlMap ++ updateAttachments(update.identifier, added, updated, deleted, existingAttachments.values)
    } else existingAttachmentUrlMap

    updateRichText(update, current, attachmentUrlMap)
    // The given update is returned, not the copy with rewritten Urls.
    update
  }

  /**
   * Set new image sources using the given replace function.
   * @param text the text potentially containing img tags
   * @param replace the function to apply a potentially new Url for a given one
   */
  def replaceImageSource(text: String, replace: (String) => String): String = {
    imgPattern.replaceAllIn(text, {
      // The closing quote and the rest of the tag are re-emitted after the new source, so
      // attributes that follow src are kept. The text is quoted, so "$" and "\" in it stay literal.
      m: Regex.Match => Regex.quoteReplacement(s"""${m.group("start")}src="${replace(m.group("src"))}${"\"" + m.group("end")}>""")
    })
  }

  /**
   * Get all text properties and modify them using the given conversion.
   * @param resource the resource
   * @param urlConversion the conversion to apply
   * @return a sequence of processed properties
   */
  def transformTextProperties(resource: Resource, urlConversion: String => String) = {
    resource.resourceTypeRun.propertyDefs.
      filter(_.dataType == PropType.TEXT).
      map(p => (p.name, resource.properties.get(p.name))).
      flatMap {
      case (name, text) if text isDefined =>
        Some((name, text.get))
      case _ =>
        None
    }.
      map {
      case (name, text: String) =>
        (name, replaceImageSource(text, urlConversion))
      // A text property whose value is not a String is mapped to null.
      case (name, value) =>
        (name, null)
    }
  }

  /**
   * Replace Urls of embedded attachments with their file names for a rich text editor.
   * @param resource the resource to replace embedded Urls with file names
   * @return a new resource with replaced Url references
   */
  def normalizeAttachmentUrls(resource: Resource) = {
    val urlToName =
      resource.properties.get("attachments").
        fold(Map[String, String]()) {
        _ match {
          case l:List[AnyRef] =>
            l.flatMap(_ match {
              case a:Attachment =>
                Some((a.embeddedUrl, a.fileName))
              case _ =>
                None
            }).toMap
          case _ =>
            Map()
        }
      }
    resource.copy(
      properties = resource.properties ++ transformTextProperties(resource, {
        (src) => {
          // Sources in the text carry "&amp;" while embedded Urls hold a plain "&", so the source
          // is unescaped before the lookup.
          urlToName.get(src.replaceAll("&amp;", "&")).
            fold(src) {
            (url) =>
              s"""attachment:${url}"""
          }
        }
      })
    )
  }

  /**
   * Replace file name references to attachments with their embedded Url.
   * @param update the resource to replace file names with Urls
   * @return a new resource with replaced references
   */
  def insertAttachmentUrls(update: Resource, fileNameUrlMap: Map[String, String]) = {

    val textProperties =
      transformTextProperties(update, {
        (src) =>
          if (src.startsWith("attachment:"))
            // 11 is the length of "attachment:", so "attachment:a.png" looks up "a.png". Unknown
            // names leave the source unchanged.
            fileNameUrlMap.get(src.substring(11)).
              fold(src) {
              // This reverses the unescaping in normalizeAttachmentUrls, so "?a=1&b=2" is written
              // back as "?a=1&amp;b=2".
              _.replaceAll("&", "&amp;")
            }
          else
            src
      }).toMap

    // Only text properties and the identifier are passed on, so the rich-text write touches no
    // other property.
    val allProperties = textProperties + (update.propertyIdentifier -> update.identifier)
    update.copy(properties = allProperties)
  }

  def updateRichText(update: Resource, current: Option[Resource], attachmentUrlMap: Map[String, String]) = {
    writeResourceToEndpoint(insertAttachmentUrls(update, attachmentUrlMap), current, updateRichText = true)
  }

}
