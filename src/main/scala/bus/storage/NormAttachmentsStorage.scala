/*
 * Keeps attachment records in the normAttachments collection, deduplicated by resource id, file
 * name and MD5 of the content. findOrCreateFromAttachment hashes the incoming data and queries on
 * those three keys. On a miss, the data is written to GridFS and a record holding GridFS's md5 and
 * file id is inserted through the inherited create. attachmentData later reads the GridFS file
 * back by that stored id.
 */
package bus.storage

import com.mongodb.casbah.Imports._
import org.bson.types.ObjectId
import bus.models.NormAttachment
import bus.models.Attachment
import com.mongodb.casbah.gridfs.GridFS
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.math.BigInteger

object NormAttachmentsStorage extends GenericStorage {
  type T = NormAttachment

  val coll = CentralStorage.db("normAttachments")

  def toMongo(o: NormAttachment): DBObject =
    MongoDBObject(
      "_id" -> getObjectId(o),
      "normResourceId" -> o.normResourceId,
      "fileName" -> o.fileName,
      "title" -> o.title,
      "contentHash" -> o.contentHash,
      "gridfsId" -> o.gridfsId
    )

  /**
   * The title falls back to null when the field is absent, while each other field read with as
   * throws if missing.
   */
  def toObject(mng: DBObject): NormAttachment =
    NormAttachment(
      Some(mng._id.get.toString),
      mng.as[String]("normResourceId"),
      mng.as[String]("fileName"),
      mng.getAsOrElse[String]("title", null),
      mng.as[String]("contentHash"),
      mng.as[String]("gridfsId")
    )

  def findOrCreateFromAttachment(at: Attachment, normResourceId: String): NormAttachment = {
    // getOrElse evaluates createFromAttachment only when no record matches, so an existing match
    // never writes to GridFS.
    findByKeys(normResourceId, at.fileName, md5(at.data)) getOrElse createFromAttachment(at, normResourceId)
  }

  def findByKeys(normResourceId: String, fileName: String, contentHash: String): Option[NormAttachment] = {
    coll.findOne(MongoDBObject(
      "normResourceId" -> normResourceId,
      "fileName" -> fileName,
      "contentHash" -> contentHash
    )) map (toObject(_))
  }

  def createFromAttachment(at: Attachment, normResourceId: String): NormAttachment = {
    val gridfs = GridFS(CentralStorage.db)

    // Stored as UTF-8, the encoding md5 hashes, so the GridFS md5 matches findByKeys.
    val stream = at.data.getBytes("UTF-8")

    gridfs(stream) { f =>
      f.filename = at.fileName
      f.contentType = at.contentType
    } match {
      case Some(gridfsId) =>
        // The file just written is fetched again to read the md5 GridFS computed; get throws if
        // the lookup finds nothing.
        val gridFile = gridfs.findOne(new ObjectId(gridfsId.toString))
        val normAttachment = NormAttachment(
          None, normResourceId, at.fileName, at.title, gridFile.get.md5, gridfsId.toString
        )
        // The id is None here, so create assigns a fresh ObjectId through getObjectId.
        create(normAttachment)
      case None => throw new Exception("Error during write to gridfs.")
    }
  }

  def attachmentData(normAttachment: NormAttachment): String = {
    val gridfs = GridFS(CentralStorage.db)
    gridfs.findOne(new ObjectId(normAttachment.gridfsId)) match {
      case Some(gridFile) =>
        val outStream = new ByteArrayOutputStream
        gridFile.writeTo(outStream)
        new String(outStream.toByteArray(), "UTF-8")
      // A missing GridFS file yields an empty string rather than an error.
      case None => ""
    }
  }

  def md5(content: String): String = {
    val messageDigest = MessageDigest.getInstance("MD5")
    val bytes = content.getBytes("UTF-8")
    messageDigest.update(bytes, 0, bytes.length)
    // Zero-padded to 32 hex digits, the form GridFS stores.
    "%032x".format(new BigInteger(1, messageDigest.digest()))
  }

}
