package bus.models

case class Comment(title: String,
                   text: String,
                   contentType: String = null,
                   identifier: String = null,
                   parentIdentifier: String = null)
