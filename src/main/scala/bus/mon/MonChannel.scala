/*
 * Immutable channel record tied to an Endpoint, usable wherever a ChannelName is expected.
 */
package bus.mon

import bus.messaging.ChannelName
import bus.models.Endpoint

case class MonChannel(
    endpoint: Endpoint,
    resourceTypeName: String,
    name: String,
    outgoingNumber: Int,
    incomingNumber: Int) extends ChannelName
