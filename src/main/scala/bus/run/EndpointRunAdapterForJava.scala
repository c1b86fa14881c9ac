/*
 * Adapts an EndpointRun to a Java implementation chosen at runtime by className. Observation,
 * messaging, connection and project checks are forwarded to it, and its Java collections are
 * converted into Scala lists and model case classes. The implementation is built lazily on first
 * use, so a wrong class name or constructor fails at that call, not when the adapter is
 * constructed. Resource type headers and details are fixed lists built here rather than fetched
 * from the Java side.
 */
package bus.run

import bus.models._
import bus.modelsjava.ResourceTypeJava
import scala.collection.JavaConversions._

class EndpointRunAdapterForJava(bus: Bus, endpoint: Endpoint, val className:String) extends EndpointRun(bus, endpoint) {
  // the Java implementation is loaded by class name and built with (Bus, Endpoint)
  lazy val javaImpl = {
    val clazz = this.getClass.getClassLoader.loadClass(className)
    // Fails with a ClassCastException if the loaded class does not implement EndpointRunJavaInt.
    clazz.getDeclaredConstructor(classOf[Bus], classOf[Endpoint]).newInstance(bus, endpoint).asInstanceOf[EndpointRunJavaInt]
  }

  def observeResourceType(resourceTypeR:ResourceTypeR, allResources: Boolean = false): ResMessage = {

    val rmJava = javaImpl.observeResourceTypeJava(resourceTypeR, allResources)


    // The Java resource and normalization lists are converted to immutable Scala Lists through the
    // JavaConversions implicits.
    ResMessage(
      resourceTypeR = resourceTypeR,
      resources = rmJava.getResources.toList,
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

        // Each Java resource type becomes one ResourceType at this endpoint, and each Java
        // property is copied field by field into a PropertyDef. Enum values take their label from
        // the Java name.
        resourceTypesJava.map(jrt => {
          val listOfJavaProperties = jrt.getProperties.toList
          ResourceType.atEndpoint(
            endpoint = endpoint,
            name = jrt.getName,
            propertyDefs = listOfJavaProperties.map(jp => {
              // Properties read from the Java metadata are always marked writable.
              PropertyDef(name = jp.getName, dataType = jp.getDataType, identifier = jp.getIdentifier, normalize = jp.getNormalize, computed = jp.getComputed, canWrite = true, label = jp.getFullName, enumValueDefs = jp.getEnumValueDefJavas.toList.map(jv => EnumValueDef(label = jv.getName, value = jv.getValue)))
            }))
        })
  }

  /**
   * Two fixed headers with empty property lists.
   */
  def resourceTypeHeaders: List[ResourceType] = List(
    ResourceType.atEndpoint(
      endpoint,
      name = "type1",
      label = "Type 1",
      propertyDefs = Nil),
    ResourceType.atEndpoint(
      endpoint,
      name = "type2",
      label = "Type 2",
      propertyDefs = Nil))

  /**
   * Returns the same three read-only STRING properties whatever name is given.
   */
  def resourceTypeDetail(resourceTypeName: String): List[PropertyDef] = List(
    PropertyDef(name = "property1", label = "Property 1", dataType = PropType.STRING, identifier = false, normalize = true, computed = false, canWrite = false),
    PropertyDef(name = "property2", label = "Property 2", dataType = PropType.STRING, identifier = false, normalize = true, computed = false, canWrite = false),
    PropertyDef(name = "property3", label = "Property 3", dataType = PropType.STRING, identifier = false, normalize = true, computed = false, canWrite = false)
  )
}
