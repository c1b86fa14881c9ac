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
   * Supplies the username and password that are passed, via auth.username and auth.password, into
   * the single Endpoint declared in configurations below.
   */
  val auth = EndpointAuth("integ", "<password>")
  /**
   * Used twice: as the Endpoint's id and inside the ResourceTypeRef key, so renaming it here keeps
   * the two in step.
   */
  val endpointId = "polarion2"
  val endpointLabel = "label"
  /**
   * Shared by the task ResourceType, the Endpoint and the ResourceTypeRef key; with endpointId it
   * forms "polarionws:polarion2:ProjectB2".
   */
  val projectName = "ProjectB2"
  /**
   * Used as both the ResourceType location and the Endpoint address, so the resource type and the
   * endpoint point at the same server.
   */
  val endpointUri = "http://p2.example"

  /**
   * The block keeps the custom field definitions and the combined property list local, and only
   * the final list is exposed as resourceTypes.
   */
  val resourceTypes = {
    // Custom fields are declared with explicit types here. The names richText, cf1, cf2 and cf3
    // reappear as PropertyDef and PropertyRef entries in the normTask profile below.
    val richText = PropertyDef("richText", PropType.TEXT)
    val cf1 = PropertyDef("cf1", PropType.STRING)
    val cf2 = PropertyDef("cf2", PropType.TEXT)

    // cf3 is typed BOOLEAN here, while the profile's PropertyDef("cf3") is built without a type
    // argument.
    val cf3 = PropertyDef("cf3", PropType.BOOLEAN)

    // standard properties plus the custom fields
    val propList = PolarionAdapter.standardPropertyList ++ List(richText) ++ List(cf1) ++ List(cf2) ++ List(cf3)

    // The first argument is None and the type name is "task", matching the "task" named in the
    // ResourceTypeRef below. The property list is the adapter's standard properties with the four
    // custom fields appended in order.
    val taskResourceType = ResourceType(
      None,
      endpointUri,
      projectName,
      "task",
      propList
    )

    // A one-element list, so this endpoint exposes only the task resource type.
    List(taskResourceType)
  }

  /**
   * A single active configuration wires one Endpoint to one sync profile, normTask. The profile
   * lists 32 properties, where only dueDate is given an explicit type (DATE). Its one
   * ResourceTypeRef repeats those same 32 names as PropertyRefs. Each ref maps a name to itself
   * with inBound and outBound both true. A property added to the profile therefore needs a
   * matching PropertyRef entry, and a matching PropertyDef in resourceTypes if it is not a
   * standard one.
   */
  val configurations = List(
    Configuration(
      id = Some("0011"),
      name = "testConfig11",
      active = true,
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
          PropertyDef("dueDate", PropType.DATE),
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
            ResourceTypeRef(s"polarionws:$endpointId:$projectName", "task", processOriginalResources = true, syncHyperlinks = false, mainResourceType = true, "", doStart = true, "", doStartCompleteQuery = false, "", scopeQuery = true,
              List(
                PropertyRef("uri", "uri", "", "", inBound = true, outBound = true),
                PropertyRef("type", "type", "", "", inBound = true, outBound = true),
                PropertyRef("title", "title", "", "", inBound = true, outBound = true),
                PropertyRef("status", "status", "", "", inBound = true, outBound = true),
                PropertyRef("projectName", "projectName", "", "", inBound = true, outBound = true),
                PropertyRef("dueDate", "dueDate", "", "", inBound = true, outBound = true),
                PropertyRef("severity", "severity", "", "", inBound = true, outBound = true),
                PropertyRef("description", "description", "", "", inBound = true, outBound = true),
                PropertyRef("assignee", "assignee", "", "", inBound = true, outBound = true),
                PropertyRef("attachments", "attachments", "", "", inBound = true, outBound = true),
                PropertyRef("author", "author", "", "", inBound = true, outBound = true),
                PropertyRef("categories", "categories", "", "", inBound = true, outBound = true),
                PropertyRef("comments", "comments", "", "", inBound = true, outBound = true),
                PropertyRef("created", "created", "", "", inBound = true, outBound = true),
                PropertyRef("initialEstimate", "initialEstimate", "", "", inBound = true, outBound = true),
                PropertyRef("links", "links", "", "", inBound = true, outBound = true),
                PropertyRef("plannedEnd", "plannedEnd", "", "", inBound = true, outBound = true),
                PropertyRef("plannedStart", "plannedStart", "", "", inBound = true, outBound = true),
                PropertyRef("priority", "priority", "", "", inBound = true, outBound = true),
                PropertyRef("remainingEstimate", "remainingEstimate", "", "", inBound = true, outBound = true),
                PropertyRef("resolvedOn", "resolvedOn", "", "", inBound = true, outBound = true),
                PropertyRef("resolution", "resolution", "", "", inBound = true, outBound = true),
                PropertyRef("timePoint", "timePoint", "", "", inBound = true, outBound = true),
                PropertyRef("timeSpent", "timeSpent", "", "", inBound = true, outBound = true),
                PropertyRef("updated", "updated", "", "", inBound = true, outBound = true),
                PropertyRef("documentName", "documentName", "", "", inBound = true, outBound = true),
                PropertyRef("documentSpace", "documentSpace", "", "", inBound = true, outBound = true),
                PropertyRef("outlineNumber", "outlineNumber", "", "", inBound = true, outBound = true),
                PropertyRef("richText", "richText", "", "", inBound = true, outBound = true),
                PropertyRef("cf1", "cf1", "", "", inBound = true, outBound = true),
                PropertyRef("cf2", "cf2", "", "", inBound = true, outBound = true),
                PropertyRef("cf3", "cf3", "", "", inBound = true, outBound = true)
              )
            )
          )
        )
      )
    )
  )

}
