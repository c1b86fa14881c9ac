package bus.run

import bus.models._
import bus.modelsjava.ResourceTypeJava
import scala.collection.JavaConversions._

/**
 * Every call is forwarded to the Java class named by className. Lists it returns are copied into
 * Scala Lists.
 */
class EndpointRunAdapterForJava(bus: Bus, endpoint: Endpoint, val className:String) extends EndpointRun(bus, endpoint) {
  // the Java implementation is loaded by class name and built with (Bus, Endpoint)
  lazy val javaImpl = {
    val clazz = this.getClass.getClassLoader.loadClass(className)
    clazz.getDeclaredConstructor(classOf[Bus], classOf[Endpoint]).newInstance(bus, endpoint).asInstanceOf[EndpointRunJavaInt]
  }

  def observeResourceType(resourceTypeR:ResourceTypeR, allResources: Boolean = false): ResMessage = {

    val rmJava = javaImpl.observeResourceTypeJava(resourceTypeR, allResources)


    // toList copies the Java lists, so later changes on the Java side do not reach this
    // ResMessage.
    ResMessage(
      inResType = resourceTypeR,
      messages = rmJava.getResources.toList,
      syncPhase = rmJava.getSyncPhase,
      normToEndList = rmJava.getNormToEndList.toList
    )
  }

  def receiveMessage(resourceTypeR: ResourceTypeR, correlationId:String, message: String): Unit = {
    javaImpl.receiveMessageJava(resourceTypeR, correlationId, message)
  }

  def checkEndpointConnection: Boolean = {
    javaImpl.checkEndpointConnectionJava()
  }

  def checkProject(projectName: String): Boolean = {
    javaImpl.checkProjectJava(projectName)
  }

  def getResourceTypesMeta: List[ResourceType] = {
    val javaListOfJavaResourceTypes: java.util.List[ResourceTypeJava] = javaImpl.getResourceTypesMetaJava()

    val resourceTypesJava = javaListOfJavaResourceTypes.toList

        val resourceTypes = resourceTypesJava.map(jrt => {
          val listOfJavaProperties = jrt.getProperties.toList
          ResourceType.atEndpoint(
            endpoint = endpoint,
            name = jrt.getName,
            properties = listOfJavaProperties.map(jp => {
              // Properties read from the Java metadata are always marked writable and not from the
              // end.
              PropertyDef(name = jp.getName, dataType = jp.getDataType, identifier = jp.getIdentifier, normalize = jp.getNormalize, computed = jp.getComputed, isReadOnly = false, isFromEnd = false, fullName = jp.getFullName, enumValues = jp.getEnumValueDefJavas.toList.map(jv => EnumValueDef(name = jv.getName, value = jv.getValue)))
            }))
        })
    resourceTypes
  }

  /**
   * Fixed list with no properties, whatever the Java implementation reports.
   */
  def resourceTypeHeaders: List[ResourceType] = List(
    ResourceType.atEndpoint(
      endpoint,
      name = "type1",
      fullName = "Type 1",
      properties = Nil),
    ResourceType.atEndpoint(
      endpoint,
      name = "type2",
      fullName = "Type 2",
      properties = Nil))

  /**
   * The same three read-only string properties come back for any resourceTypeName.
   */
  def resourceTypeDetail(resourceTypeName: String): List[PropertyDef] = List(
    PropertyDef(name = "property1", fullName = "Property 1", dataType = PropType.STRING, identifier = false, normalize = true, computed = false, isReadOnly = true, isFromEnd = true),
    PropertyDef(name = "property2", fullName = "Property 2", dataType = PropType.STRING, identifier = false, normalize = true, computed = false, isReadOnly = true, isFromEnd = true),
    PropertyDef(name = "property3", fullName = "Property 3", dataType = PropType.STRING, identifier = false, normalize = true, computed = false, isReadOnly = true, isFromEnd = true)
  )
}
