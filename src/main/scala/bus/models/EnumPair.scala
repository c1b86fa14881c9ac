package bus.models

/**
 * Normalized values and the end values that stand for them.
 */
case class EnumPair(normList: List[String], endList: List[String])
