package bus.models

/**
 * A normalized resource type (name and properties) and how each endpoint resource type maps to it.
 */
case class SyncProfile(name: String,
                       propertyDefs: Seq[PropertyDef],
                       resourceTypeRefs: Seq[ResourceTypeRef])
