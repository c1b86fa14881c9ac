/*
 * Example data tying one endpoint to one sync profile. resourceTypes describes a "task" type at
 * endpointUrl, with its properties taken from PolarionAdapter.standardPropertyList. configurations
 * holds one Configuration whose Endpoint reuses the name, project, URL and credentials declared
 * above. Its ResourceTypeRef refers back to that Endpoint by a composed id and maps each property
 * to the property of the same name.
 */
package bus.config

import bus.endpoints2.PolarionAdapter
import bus.models._

object ConfigJavaAdapterExample {
  /**
   * The Endpoint below reads username and password from here, so changing them changes its
   * credentials.
   */
  val auth = EndpointAuth("integ", "integ1")
  /**
   * Both the Endpoint and the interpolated ResourceTypeRef id use this value and projectName, so
   * editing either one keeps the two in step.
   */
  val endpointName = "endpointJava"
  val projectName = "ProjectJavaExample"
  val endpointUrl = "http://java-project.com"
  /**
   * The first argument is None, so no id is set here.
   */
  val resourceTypes = List(ResourceType(
      None,
      endpointUrl,
      projectName,
      "task",
      PolarionAdapter.standardPropertyList
  ))
  /**
   * The reference id joins the endpoint's first field, its name and the project, giving
   * "javaExample:endpointJava:ProjectJavaExample". Only dueDate gets an explicit type, PropType.DATE.
   */
  val configurations = List(Configuration(
    Some("0011"),
    "testConfig11",
    true,
    List(
      Endpoint("javaExample", endpointName, "", projectName, endpointUrl, auth.username, auth.password)
    ),
    List(
      SyncProfile("normTask", List(
        PropertyDef("uri"),
        PropertyDef("type"),
        PropertyDef("title"),
        PropertyDef("status"),
        PropertyDef("projectName"),
        PropertyDef("dueDate", PropType.DATE),
        PropertyDef("severity")
      ), List(
        ResourceTypeRef(s"javaExample:$endpointName:$projectName", "task", true, false, true, "", true, "", false, "", true,
          List(
            PropertyRef("uri", "uri", "", "", true, true),
            PropertyRef("type", "type", "", "", true, true),
            PropertyRef("title", "title", "", "", true, true),
            PropertyRef("status", "status", "", "", true, true),
            PropertyRef("projectName", "projectName", "", "", true, true),
            PropertyRef("dueDate", "dueDate", "", "", true, true),
            PropertyRef("severity", "severity", "", "", true, true)
          ))
      ))
  )))
}
