package bus.run

import bus.messaging.ChannelName
import bus.models._

/**
 * A resource type as it is seen at one endpoint of a sync profile.
 */
class ResourceTypeR(val endpointRun: EndpointRun, val resourceTypeRef: ResourceTypeRef) extends ChannelName {
  val bus: Bus = endpointRun.bus
  val endpoint: Endpoint = endpointRun.endpoint

  def uri: String = resourceTypeRef.endpointRtUri
  def name: String = resourceTypeRef.resourceTypeName
  def resourceTypeName: String = name
  def endpointId: String = endpoint.endpointId
  def projectName: String = endpoint.projectName
  def resourceTypeUri: String = ResourceType.uri(endpoint.url, endpoint.projectName, name)

  /**
   * Looked up on first use among the resource types stored for the active configurations.
   */
  lazy val resourceType: ResourceType = bus.asInstanceOf[ResourceTypeMap].getResourceType(resourceTypeUri)

  def propertyDefs: Seq[PropertyDef] = resourceType.propertyDefs

  /**
   * Properties written to the endpoint.
   */
  def inPropertyDefs: Seq[PropertyDef] = propertyDefs.filter(d => resourceTypeRef.propertyRefs.exists(r => r.propertyName == d.name && r.inBound))

  /**
   * Properties read from the endpoint.
   */
  def outPropertyDefs: Seq[PropertyDef] = propertyDefs.filter(d => resourceTypeRef.propertyRefs.exists(r => r.propertyName == d.name && r.outBound))

  def outBoundPropNames: Seq[String] = outPropertyDefs.map(_.name)

  def propertyRef(propertyName: String): PropertyRef = resourceTypeRef.propertyRefs.find(_.propertyName == propertyName)
    .getOrElse(throw new NoSuchElementException(s"No property reference for $propertyName in $uri"))

  def propertyRefByNorm(normPropertyName: String): PropertyRef = resourceTypeRef.propertyRefs.find(_.normPropertyName == normPropertyName)
    .getOrElse(throw new NoSuchElementException(s"No property reference for normalized $normPropertyName in $uri"))

  def inBoundChannel: String = channelName("in")
  def outBoundChannel: String = channelName("out")
}
