package bus.models

/**
 * A sync configuration: its endpoints and the sync profiles between them.
 */
case class Configuration(id: Option[String],
                         name: String,
                         active: Boolean,
                         endpoints: Seq[Endpoint],
                         syncProfiles: Seq[SyncProfile]) extends GenericDoc {
  /**
   * The endpoints that a resource type reference of a sync profile points to.
   */
  def usedEndpoints: Seq[Endpoint] = {
    val uris = syncProfiles.flatMap(_.resourceTypeRefs).map(_.endpointUri)
    endpoints.filter(e => uris.contains(e.endpointUri))
  }
}

object Configuration {
  /**
   * The ResourceType.resourceTypeUri of every resource type referenced by the configurations.
   */
  def usedResourceTypeUris(configs: Seq[Configuration]): List[String] = configs.flatMap { c =>
    c.syncProfiles.flatMap(_.resourceTypeRefs).flatMap { rtRef =>
      c.endpoints.find(_.endpointUri == rtRef.endpointUri)
        .map(e => ResourceType.uri(e.url, e.projectName, rtRef.resourceTypeName))
    }
  }.toList.distinct
}
