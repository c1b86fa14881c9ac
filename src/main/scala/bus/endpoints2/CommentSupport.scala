package bus.endpoints2

import bus.models.{Comment, PropType, Resource}

/**
 * Adds the comments of an update that the endpoint does not hold yet; comments are never changed
 * or removed.
 */
trait CommentSupport {

  /**
   * True where the endpoint keeps comments as HTML, so plain text comments are escaped.
   */
  def useHtmlForComments: Boolean

  def createComment(identifier: String, attribute: String, c: Comment): Unit

  def updateComments(update: Resource, current: Option[Resource]): Resource = {
    def plain(s: String) = if (s == null) "" else s.replaceAll("<[^>]*>", "").replaceAll("&nbsp;", " ").trim
    def comments(r: Option[Resource], name: String) = r.flatMap(_.properties.get(name)) match {
      case Some(l: Seq[_]) => l.collect { case c: Comment => c }
      case _ => Nil
    }
    update.resourceTypeRun.propertyDefs.filter(p => p.dataType == PropType.COMMENTS && update.properties.contains(p.name)).foreach { p =>
      val existing = comments(current, p.name)
      comments(Some(update), p.name)
        .filterNot(c => existing.exists(e => plain(e.title) == plain(c.title) && plain(e.text) == plain(c.text)))
        .foreach { c =>
          val toWrite = if (useHtmlForComments && c.text != null && c.contentType != "text/html")
            c.copy(text = c.text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br>"), contentType = "text/html")
          else c
          createComment(update.identifier, p.name, toWrite)
        }
    }
    update
  }
}
