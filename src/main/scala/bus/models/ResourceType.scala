/*
 * A stored resource type, keyed by a uri built from the server url, project and type name.
 */
package bus.models

/**
 * A resource type (work item type) of a project at an endpoint server.
 */
case class ResourceType(id: Option[String],
                        url: String,
                        projectName: String,
                        name: String,
                        propertyDefs: Seq[PropertyDef],
                        label: String = "") extends GenericDoc {
  def resourceTypeUri: String = ResourceType.uri(url, projectName, name)
}

object ResourceType {
  def uri(url: String, projectName: String, name: String): String = s"$url|$projectName|$name"

  /**
   * The id stays None, so the result is not yet a stored document.
   */
  def atEndpoint(endpoint: Endpoint, name: String, propertyDefs: Seq[PropertyDef] = Nil, label: String = ""): ResourceType =
    ResourceType(None, endpoint.url, endpoint.projectName, name, propertyDefs, label)
}
