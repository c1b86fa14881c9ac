/*
 * Reads a whole file into a byte array, one byte at a time through a buffered stream.
 */
package bus.utils

import java.io._

object BinaryFile {

  def read(filename: String): Array[Byte] = {
    val bis = new BufferedInputStream(new FileInputStream(filename))
    val result = Stream.continually(bis.read).takeWhile(-1 !=).map(_.toByte).toArray
    bis.close()
    result
  }

}
