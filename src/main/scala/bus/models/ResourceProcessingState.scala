package bus.models

/**
 * What the endpoint did with a resource while writing it.
 */
object ResourceProcessingState {
  val NONE = "NONE"
  val WORK_ITEM_CREATED = "WORK_ITEM_CREATED"
}
