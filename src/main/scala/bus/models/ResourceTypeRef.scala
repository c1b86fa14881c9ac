package bus.models

/**
 * How the resource type of one endpoint takes part in a sync profile: scheduling, queries and
 * the property mapping.
 */
case class ResourceTypeRef(endpointUri: String,
                           resourceTypeName: String,
                           processOriginalResources: Boolean = false,
                           syncHyperlinks: Boolean = false,
                           mainResourceType: Boolean = false,
                           cronExpression: String = "",
                           doStart: Boolean = false,
                           cronExpressionCompleteQuery: String = "",
                           doStartCompleteQuery: Boolean = false,
                           outQuery: String = "",
                           scopeQuery: Boolean = true,
                           propertyRefs: Seq[PropertyRef] = Nil) {

  def endpointRtUri: String = endpointUri + ":" + resourceTypeName

  def explicitMappingExists: Boolean = propertyRefs.nonEmpty
}
