/*
 * Exception type carrying only a message for storage lookups.
 */
package bus.storage

class NotFoundException(msg:String) extends RuntimeException(msg)
