package bus.messaging

import bus.models.Endpoint

/**
 * Queue and exchange names of an endpoint's resource type; every name starts with "bus".
 */
trait ChannelName {
  def endpoint: Endpoint
  def resourceTypeName: String

  def channelName(direction: String): String = s"bus:${endpoint.endpointUri}:$resourceTypeName:$direction"
}
