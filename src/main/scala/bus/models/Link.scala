/*
 * One link of a resource, held in the list value of a Links property.
 */
package bus.models

case class Link(normLinkId: String = null,
                toResourceId: String = null,
                role: String,
                identifier: String,
                trState: Boolean = true)
