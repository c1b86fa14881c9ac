package bus.models

/**
 * The identifier at the target endpoint of a normalized resource.
 */
case class NormToEnd(normResourceId: String, identifier: String)
