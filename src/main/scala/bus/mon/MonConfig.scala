/*
 * Named config with an active flag, grouping a sequence of MonEndpoint values.
 */
package bus.mon

case class MonConfig(
    id: String, name: String,
    active: Boolean,
    monEndpoints: Seq[MonEndpoint])
