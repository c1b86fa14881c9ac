/*
 * Describes an attachment by resource id, file name, title, content hash and gridfsId, and loads
 * its contents as a string from NormAttachmentsStorage on each request.
 */
package bus.models

import bus.storage

case class NormAttachment(id: Option[String],
                          normResourceId: String,
                          fileName: String,
                          title: String,
                          contentHash: String,
                          gridfsId: String) extends GenericDoc {
  /**
   * Not cached: every call goes back to NormAttachmentsStorage.
   */
  def dataString(): String = storage.NormAttachmentsStorage.attachmentData(this)
}
