/*
 * Thin wrappers over the JDK's standard Base64 encoder and decoder.
 */
package bus.utils

object Base64 {
  def encode(bytes: Array[Byte]): String = java.util.Base64.getEncoder.encodeToString(bytes)

  def decode(text: String): Array[Byte] = java.util.Base64.getDecoder.decode(text)
}
