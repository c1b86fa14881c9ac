/*
 * Example data built the same way as ConfigJavaAdapterExample, but with a "Label" on the Endpoint.
 * Here resourceTypes lists its six task properties inline instead of using a shared list. The
 * shared values endpointId, projectName, endpointUri and auth feed both the Endpoint and the
 * interpolated ResourceTypeRef id, so the two stay consistent when any of them is edited. The
 * ResourceTypeRef passes only its first five arguments by position and gives propertyRefs by name.
 */
package bus.config

import bus.models._

object ConfigScalaAndJavaExample  {
  /**
   * The Endpoint below reads username and password from here.
   */
  val auth = EndpointAuth("integ", "integ1")
  /**
   * Plays the part that endpointName plays in ConfigJavaAdapterExample, as the second Endpoint
   * field and the middle segment of the reference id.
   */
  val endpointId = "endpointScalaAndJava"
  val projectName = "ProjectScalaAndJavaExample"
  val endpointUri = "http://scala-and-java-project.com"
  /**
   * These six PropertyDefs are the same as the six in the sync profile's own property list below,
   * and in the same order.
   */
  val resourceTypes = List(ResourceType(
      None,
      endpointUri,
      projectName,
      "task",
      List(
        PropertyDef("uri"),
        PropertyDef("type"),
        PropertyDef("title"),
        PropertyDef("status"),
        PropertyDef("projectName"),
        PropertyDef("assignee")
      )
  ))
  /**
   * The reference id works out to "scalaAndJavaExample:endpointScalaAndJava:ProjectScalaAndJavaExample".
   * The id "0011" and name "testConfig11" match those in ConfigJavaAdapterExample.
   */
  val configurations = List(Configuration(
    Some("0011"),
    "testConfig11",
    true,
    List(
      Endpoint("scalaAndJavaExample", endpointId, "Label", projectName, endpointUri, auth.username, auth.password)
    ),
    List(
      SyncProfile("normTask", List(
        PropertyDef("uri"),
        PropertyDef("type"),
        PropertyDef("title"),
        PropertyDef("status"),
        PropertyDef("projectName"),
        PropertyDef("assignee")
      ), List(
        // remaining flags keep their defaults
        ResourceTypeRef(s"scalaAndJavaExample:$endpointId:$projectName", "task", true, false, true,
          propertyRefs = List(
            PropertyRef("uri", "uri", "", "", true, true),
            PropertyRef("type", "type", "", "", true, true),
            PropertyRef("title", "title", "", "", true, true),
            PropertyRef("status", "status", "", "", true, true),
            PropertyRef("projectName", "projectName", "", "", true, true),
            PropertyRef("dueDate", "dueDate", "", "", true, true),
            PropertyRef("severity", "severity", "", "", true, true),
            PropertyRef("assignee", "assignee", "", "", true, true)
          ))
      ))
  )))
}
