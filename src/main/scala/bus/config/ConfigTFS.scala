package bus.config

import bus.endpoints2.PolarionAdapter
import bus.models._

object ConfigTFS {

  /**
   * The endpoint below reads its credentials from here, so they are set in one place.
   */
  val auth = EndpointAuth(
    username = "test.user",
    password = "<password>"
  )

  /**
   * endpointId and projectName also form the sync rule source key, here "tfs:tfs1:TestTFS";
   * renaming either changes that key.
   */
  val endpointId = "tfs1"
  val projectName = "TestTFS"
  val endpointUri="http://tfs-server.example/"

  val resourceTypes = {
    // Shares endpointUri and projectName with the endpoint below.
    val resourceType = ResourceType(None, endpointUri, projectName, "bug", PolarionAdapter.standardPropertyList)
    resourceType :: Nil
  }

  /**
   * Each sync profile property has a matching PropertyRef below with equal source and target and
   * both change flags set.
   */
  val configurations = List(Configuration(
    Some("0011"),
    "testConfig01",
    refreshOnStartup = true,
    endpoints = List(
      Endpoint(protocol = "tfs", id=endpointId, projectName = projectName, "", uri=endpointUri, username=auth.username, password=auth.password)
    ),
    syncProfiles = List(
      SyncProfile(id="normTask", properties=List(
        PropertyDef("uri"),
        PropertyDef("type"),
        PropertyDef("title"),
        PropertyDef("status"),
        PropertyDef("projectName"),
        PropertyDef("dueDate", "Date"),
        PropertyDef("severity"))
      )
    ),
    syncRules = List(
      ResourceTypeRef(
        source = s"tfs:$endpointId:$projectName",
        sourceType = "task",
        useResourceRouting = true,
        useDirectRouting = false,
        copyResourceMode = true,
        resourceCondition = "",
        usePropertyRouting = true,
        propertyCondition = "",
        allowSourceCreate = false,
        sourceCreateTemplate = "",
        allowTargetCreate = true,
        properties = List(
          PropertyRef(source = "uri", target = "uri", fromSourceCondition = "", toSourceCondition = "", fromSourceChange = true, toSourceChange = true),
          PropertyRef(source = "type", target = "type", fromSourceCondition = "", toSourceCondition = "", fromSourceChange = true, toSourceChange = true),
          PropertyRef(source = "title", target = "title", fromSourceCondition = "", toSourceCondition = "", fromSourceChange = true, toSourceChange = true),
          PropertyRef(source = "status", target = "status", fromSourceCondition = "", toSourceCondition = "", fromSourceChange = true, toSourceChange = true),
          PropertyRef(source = "projectName", target = "projectName", fromSourceCondition = "", toSourceCondition = "", fromSourceChange = true, toSourceChange = true),
          PropertyRef(source = "dueDate", target = "dueDate", fromSourceCondition = "", toSourceCondition = "", fromSourceChange = true, toSourceChange = true),
          PropertyRef(source = "severity", target = "severity", fromSourceCondition = "", toSourceCondition = "", fromSourceChange = true, toSourceChange = true)
        ))
    )
  ))
}
