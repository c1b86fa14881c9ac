package bus.models

/**
 * Maps an endpoint property to a normalized one. Values of enumerations are translated through
 * enumPairs; without pairs a value passes unchanged.
 */
case class PropertyRef(normPropertyName: String,
                       propertyName: String,
                       toNormExpr: String,
                       toEndExpr: String,
                       inBound: Boolean = true,
                       outBound: Boolean = true,
                       priority: Int = 0,
                       enumPairs: Seq[EnumPair] = Nil,
                       hiddenForUi: Boolean = false) {

  /**
   * The first normalized value of the pair whose end values hold v; no such pair throws MatchError.
   */
  def toNormFce(v: Any): Any = translate(v, _.endList, _.normList)

  /**
   * The first end value of the pair whose normalized values hold v; no such pair throws MatchError.
   */
  def toEndFce(v: Any): Any = translate(v, _.normList, _.endList)

  private def translate(v: Any, from: EnumPair => List[String], to: EnumPair => List[String]): Any =
    if (enumPairs.isEmpty || v == null) v
    else enumPairs.find(p => from(p).contains(v)) match {
      case Some(pair) => to(pair).head
      case None => throw new MatchError(v)
    }
}
