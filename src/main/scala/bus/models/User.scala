/*
 * Holds a user document with an optional id, a username and a password field.
 */
package bus.models

case class User(id: Option[String], username: String, passwordInt: String) extends GenericDoc {
}
