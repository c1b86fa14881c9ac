package bus.models

/**
 * A document stored in its own MongoDB collection; None until it is stored.
 */
trait GenericDoc {
  def id: Option[String]
}
