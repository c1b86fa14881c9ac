package bus.models

/**
 * An attachment as an endpoint holds it; data is the Base64 encoded content.
 */
case class Attachment(identifier: String,
                      fileName: String,
                      title: String,
                      contentType: String = null,
                      data: String = null,
                      embeddedUrl: String = null,
                      normAttachmentId: String = null)
