/*
 * Declares and deletes the RabbitMQ objects behind a channel pair: for both the in and out names,
 * a queue and a fanout exchange of the same name, with the queue bound to the exchange.
 */
package bus.messaging

import bus.models.{ Endpoint, ResourceTypeRef }
import bus.run.Bus
import org.springframework.amqp.core.{ BindingBuilder, FanoutExchange, Queue }
import org.springframework.amqp.rabbit.core.RabbitAdmin

trait ChannelBuilder extends ChannelName {
  val bus: Bus
  val endpoint: Endpoint
  val resourceTypeRef: ResourceTypeRef

  /**
   * Uses the bus's connection factory, not Broker's, and builds a fresh admin on each call.
   */
  def rabbitAdmin() = new RabbitAdmin(bus.rabbitConnFactory)

  def createChannels() {
    create(channelName("in"))
    create(channelName("out"))
  }

  def removeChannels() = {
    remove(channelName("in"))
    remove(channelName("out"))
  }

  private def create(name: String) {
    val queue = new Queue(name)
    rabbitAdmin.declareQueue(queue)
    val exchange = new FanoutExchange(name)
    rabbitAdmin.declareExchange(exchange)
    rabbitAdmin.declareBinding(BindingBuilder.bind(queue).to(exchange))
  }

  private def remove(name: String) = {
    rabbitAdmin.deleteQueue(name)
    rabbitAdmin.deleteExchange(name)
  }

}
