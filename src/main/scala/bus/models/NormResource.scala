/*
 * Holds a document that tracks Resource versions, newest first, for a normalized type, and reads
 * the current and previous properties from the first two entries. create starts it with one
 * version and that version's run URI, and updateResourceVersion prepends new versions, keeping at
 * most four.
 */
package bus.models

import java.util.Date

case class NormResource(id: Option[String], normResourceTypeName: String, originalResourceTypeUri: String, versions: List[Resource] = Nil, modifiedAt: Long = new Date().getTime) extends GenericDoc {
  def resource = versions.head
  def resourceOpt = versions.headOption
  def properties = if (versions.isEmpty) Map[String, Any]() else versions.head.properties
  def previousProperties = previousResource match {
    case None => Map[String, Any]()
    case Some(previousResource) => previousResource.properties
  }

  // The new version goes first, followed by at most three earlier ones
  def updateResourceVersion(resource: Resource) = this.copy(
    versions = resource :: versions.take(3)
  )

  /**
   * Throws when versions is empty, and gives None when there is only one version.
   */
  def previousResource = versions.tail.headOption
}

object NormResource {
  def create(normResourceType: String, resource: Resource): NormResource = {
    NormResource(None, normResourceType, resource.resourceTypeRun.uri, List(resource))
  }
}
