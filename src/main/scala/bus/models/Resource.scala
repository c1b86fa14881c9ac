package bus.models

import bus.run.ResourceTypeR

/**
 * A resource (work item) of a resource type run, with the values of its properties.
 * @param changeOrigResourceTypeRun the run at whose endpoint the change was made
 * @param previous the property values before the change
 * @param otherHyperlinks the hyperlinks of the same resource at the other endpoints
 * @param updatedAtEndpoint the last change at the endpoint (millis)
 */
case class Resource(resourceTypeRun: ResourceTypeR,
                    normResourceId: String = null,
                    properties: Map[String, Any] = Map(),
                    changeOrigResourceTypeRun: ResourceTypeR = null,
                    outOfScope: Boolean = false,
                    previous: Map[String, Any] = Map(),
                    ownHyperlink: String = null,
                    otherHyperlinks: Seq[String] = Nil,
                    updatedAtEndpoint: Long = 0,
                    endPointState: String = Resource.READY,
                    processingState: String = ResourceProcessingState.NONE) {

  def propertyDefs: Seq[PropertyDef] = resourceTypeRun.propertyDefs

  def propertyIdentifier: String = propertyDefs.find(_.identifier).map(_.name).getOrElse("uri")

  def identifier: String = properties.get(propertyIdentifier) match {
    case Some(v: String) => v
    case _ => null
  }

  def links: List[Link] = properties.values.toList.flatMap {
    case l: Seq[_] => l.collect { case link: Link => link }
    case _ => Nil
  }
}

object Resource {
  val READY = "READY"
  val FAILED = "FAILED"
  val CREATION = "CREATION"
}
