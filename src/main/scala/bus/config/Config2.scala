/**
  * This is the event bus configuration
  */
package bus.config

import bus.endpoints2.PolarionAdapter
import bus.models._

/**
  * Config for a second Polarion endpoint with Polarion work items.
  */
object Config2 {
  /**
   * The endpoint in configurations reads its username and password from here rather than repeating
   * them.
   */
  val auth = EndpointAuth("integ", "<password>")
  /**
   * Also the middle segment of the resource-type key in configurations, so renaming it changes
   * that key too.
   */
  val endpointId = "polarion2"
  val endpointLabel = "label"
  /**
   * Shared by the task resource type, the endpoint and the resource-type key; all three must name
   * the same project.
   */
  val projectName = "ProjectB2"
  val endpointUri = "http://p2.example"

  /**
   * The custom field names here must match, in spelling, the sync profile and the property refs in
   * configurations.
   */
  val resourceTypes = {
    // Every custom field is declared required and multi-valued, including the BOOLEAN cf3.
    val richText = PropertyDef("richText", PropType.TEXT, isRequired = true, isMultiValued = true)
    val cf1 = PropertyDef("cf1", PropType.STRING, isRequired = true, isMultiValued = true)
    val cf2 = PropertyDef("cf2", PropType.TEXT, isRequired = true, isMultiValued = true)

    val cf3 = PropertyDef("cf3", PropType.BOOLEAN, isRequired = true, isMultiValued = true)

    // standard properties plus the custom fields
    val propList = PolarionAdapter.standardPropertyList ++ List(richText) ++ List(cf1) ++ List(cf2) ++ List(cf3)

    // Uses the same endpointUri and projectName as the Endpoint, so both describe one server and
    // project.
    val taskResourceType = ResourceType(
      None,
      endpointUri,
      projectName,
      "task",
      propList
    )

    // Holds only "task", the same type name the ResourceTypeRef in configurations refers to.
    List(taskResourceType)
  }

  /**
   * The resource-type key is built as "polarionws:" + endpointId + ":" + projectName, giving
   * "polarionws:polarion2:ProjectB2", which is the same type string and fields as the single
   * Endpoint below. Changing any of the three parts on one side only leaves the reference pointing
   * at no endpoint.
   */
  val configurations = List(
    Configuration(
      id = Some("0011"),
      label = "testConfig11",
      syncFileAttachments = true,
      endpoints = List(
        Endpoint("polarionws", endpointId, endpointLabel, projectName, endpointUri, auth.username, auth.password)
      ),
      syncProfiles = List(
        SyncProfile("normTask", List(
          PropertyDef("uri"),
          PropertyDef("type"),
          PropertyDef("title"),
          PropertyDef("status"),
          PropertyDef("projectName"),
          PropertyDef("dueDate", "Date"),
          PropertyDef("severity"),
          PropertyDef("description"),
          PropertyDef("assignee"),
          PropertyDef("attachments"), PropertyDef("author"), PropertyDef("categories"), PropertyDef("comments"),
          PropertyDef("created"), PropertyDef("initialEstimate"), PropertyDef("links"), PropertyDef("plannedEnd"),
          PropertyDef("plannedStart"), PropertyDef("priority"), PropertyDef("remainingEstimate"),
          PropertyDef("resolvedOn"), PropertyDef("resolution"), PropertyDef("timePoint"), PropertyDef("timeSpent"),
          PropertyDef("updated"), PropertyDef("documentName"), PropertyDef("documentSpace"),
          PropertyDef("outlineNumber"),
          PropertyDef("richText"), PropertyDef("cf1"), PropertyDef("cf2"), PropertyDef("cf3")
        ),
          List(
            ResourceTypeRef(s"polarionws:$endpointId:$projectName", "task", saveOnWriteBack = true, syncAllFields = false, allowNewItems = true, "", syncAttachments = true, "", filterHasFileAttachments = false, "", searchForSourceItems = true,
              List(
                PropertyRef("uri", "uri", "", "", readOnlySync = true, readOnlyUi = true),
                PropertyRef("type", "type", "", "", readOnlySync = true, readOnlyUi = true),
                PropertyRef("title", "title", "", "", readOnlySync = true, readOnlyUi = true),
                PropertyRef("status", "status", "", "", readOnlySync = true, readOnlyUi = true),
                PropertyRef("projectName", "projectName", "", "", readOnlySync = true, readOnlyUi = true),
                PropertyRef("dueDate", "dueDate", "", "", readOnlySync = true, readOnlyUi = true),
                PropertyRef("severity", "severity", "", "", readOnlySync = true, readOnlyUi = true),
                PropertyRef("description", "description", "", "", readOnlySync = true, readOnlyUi = true),
                PropertyRef("assignee", "assignee", "", "", readOnlySync = true, readOnlyUi = true),
                PropertyRef("attachments", "attachments", "", "", readOnlySync = true, readOnlyUi = true),
                PropertyRef("author", "author", "", "", readOnlySync = true, readOnlyUi = true),
                PropertyRef("categories", "categories", "", "", readOnlySync = true, readOnlyUi = true),
                PropertyRef("comments", "comments", "", "", readOnlySync = true, readOnlyUi = true),
                PropertyRef("created", "created", "", "", readOnlySync = true, readOnlyUi = true),
                PropertyRef("initialEstimate", "initialEstimate", "", "", readOnlySync = true, readOnlyUi = true),
                PropertyRef("links", "links", "", "", readOnlySync = true, readOnlyUi = true),
                PropertyRef("plannedEnd", "plannedEnd", "", "", readOnlySync = true, readOnlyUi = true),
                PropertyRef("plannedStart", "plannedStart", "", "", readOnlySync = true, readOnlyUi = true),
                PropertyRef("priority", "priority", "", "", readOnlySync = true, readOnlyUi = true),
                PropertyRef("remainingEstimate", "remainingEstimate", "", "", readOnlySync = true, readOnlyUi = true),
                PropertyRef("resolvedOn", "resolvedOn", "", "", readOnlySync = true, readOnlyUi = true),
                PropertyRef("resolution", "resolution", "", "", readOnlySync = true, readOnlyUi = true),
                PropertyRef("timePoint", "timePoint", "", "", readOnlySync = true, readOnlyUi = true),
                PropertyRef("timeSpent", "timeSpent", "", "", readOnlySync = true, readOnlyUi = true),
                PropertyRef("updated", "updated", "", "", readOnlySync = true, readOnlyUi = true),
                PropertyRef("documentName", "documentName", "", "", readOnlySync = true, readOnlyUi = true),
                PropertyRef("documentSpace", "documentSpace", "", "", readOnlySync = true, readOnlyUi = true),
                PropertyRef("outlineNumber", "outlineNumber", "", "", readOnlySync = true, readOnlyUi = true),
                PropertyRef("richText", "richText", "", "", readOnlySync = true, readOnlyUi = true),
                PropertyRef("cf1", "cf1", "", "", readOnlySync = true, readOnlyUi = true),
                PropertyRef("cf2", "cf2", "", "", readOnlySync = true, readOnlyUi = true),
                PropertyRef("cf3", "cf3", "", "", readOnlySync = true, readOnlyUi = true)
              )
            )
          )
        )
      )
    )
  )

}
