/*
 * Builds one fixed sync configuration around a single "tfsws" endpoint and a "task" resource type
 * that uses PolarionAdapter's standard property list. The endpoint, the resource type and the
 * resource type reference all read the shared vals auth, endpointId, projectName and endpointUri,
 * so changing one of them changes every place that uses it. Object vals initialize in declaration
 * order, so those vals are set before resourceTypes and configurations read them.
 */
package bus.config

import bus.endpoints2.PolarionAdapter
import bus.models._

object ConfigTFS {

  /**
   * These credentials are copied into the Endpoint's username and password inside configurations.
   */
  val auth = EndpointAuth(
    username = "test.user",
    password = "<password>"
  )

  /**
   * endpointId and projectName also form the resource type reference's endpointUri, here
   * "tfsws:tfs1:TestTFS"; renaming either changes that key.
   */
  val endpointId = "tfs1"
  val projectName = "TestTFS"
  /**
   * This plain URL is both the ResourceType's URI and the Endpoint's url, unlike the
   * "tfsws:tfs1:TestTFS" key that the ResourceTypeRef uses.
   */
  val endpointUri="http://tfs-server.example/"

  val resourceTypes = {
    // The name "task" must match resourceTypeName in the ResourceTypeRef below, which selects this
    // type.
    val resourceType = ResourceType(None, endpointUri, projectName, "task", PolarionAdapter.standardPropertyList)
    resourceType :: Nil
  }

  /**
   * Each sync profile property has a matching PropertyRef below with equal normPropertyName and
   * propertyName, and both inBound and outBound set.
   */
  val configurations = List(Configuration(
    Some("0011"),
    "testConfig01",
    active = true,
    endpoints = List(
      Endpoint(endpointType = "tfsws", endpointId = endpointId, projectName = projectName, endpointLabel = "", url = endpointUri, username=auth.username, password=auth.password)
    ),
    syncProfiles = List(
      SyncProfile(name = "normTask", propertyDefs = List(
        PropertyDef("uri"),
        PropertyDef("type"),
        PropertyDef("title"),
        PropertyDef("status"),
        PropertyDef("projectName"),
        PropertyDef("dueDate", PropType.DATE),
        PropertyDef("severity")),
        resourceTypeRefs = List(
      ResourceTypeRef(
        endpointUri = s"tfsws:$endpointId:$projectName",
        resourceTypeName = "task",
        processOriginalResources = true,
        syncHyperlinks = false,
        mainResourceType = true,
        cronExpression = "",
        doStart = true,
        cronExpressionCompleteQuery = "",
        doStartCompleteQuery = false,
        outQuery = "",
        scopeQuery = true,
        propertyRefs = List(
          PropertyRef(normPropertyName = "uri", propertyName = "uri", toNormExpr = "", toEndExpr = "", inBound = true, outBound = true),
          PropertyRef(normPropertyName = "type", propertyName = "type", toNormExpr = "", toEndExpr = "", inBound = true, outBound = true),
          PropertyRef(normPropertyName = "title", propertyName = "title", toNormExpr = "", toEndExpr = "", inBound = true, outBound = true),
          PropertyRef(normPropertyName = "status", propertyName = "status", toNormExpr = "", toEndExpr = "", inBound = true, outBound = true),
          PropertyRef(normPropertyName = "projectName", propertyName = "projectName", toNormExpr = "", toEndExpr = "", inBound = true, outBound = true),
          PropertyRef(normPropertyName = "dueDate", propertyName = "dueDate", toNormExpr = "", toEndExpr = "", inBound = true, outBound = true),
          PropertyRef(normPropertyName = "severity", propertyName = "severity", toNormExpr = "", toEndExpr = "", inBound = true, outBound = true)
        ))
    ))
  )))
}
