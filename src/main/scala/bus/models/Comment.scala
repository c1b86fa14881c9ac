package bus.models

/**
 * Two comments are the same comment when title and text agree; each endpoint gives its copy its
 * own identifier and content type.
 */
case class Comment(title: String,
                   text: String,
                   contentType: String = null,
                   identifier: String = null,
                   parentIdentifier: String = null) {

  override def equals(other: Any): Boolean = other match {
    case c: Comment => title == c.title && text == c.text
    case _ => false
  }

  override def hashCode: Int = (title, text).hashCode
}
