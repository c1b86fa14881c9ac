/*
 * Wraps a Spring AMQP listener container around one queue, with a single exclusive transacted
 * consumer. Each delivery's correlation id and UTF-8 body are passed as strings to the callback,
 * and start and stop control consumption.
 */
package bus.messaging

import bus.run.Bus
import org.springframework.amqp.core.Message
import org.springframework.amqp.rabbit.listener.SimpleMessageListenerContainer
import org.springframework.amqp.rabbit.listener.adapter.MessageListenerAdapter
import org.springframework.amqp.support.converter.SimpleMessageConverter
import play.api._

class SpringReceiver(bus: Bus, queueName: String)(blk: (String, String) => Unit) {
  val container = new SimpleMessageListenerContainer(bus.rabbitConnFactory)
  container.setQueueNames(queueName)
  container.setChannelTransacted(true)
  container.setConcurrentConsumers(1)
  container.setExclusive(true)

  /**
   * MessageListenerAdapter invokes handleMessage by its default name, and the converter below
   * hands it the raw Message.
   */
  val listener = new {
    def handleMessage(message: Message) {
      try {
        val corrIdBytes = message.getMessageProperties.getCorrelationId
        // Each byte maps to one char, so an id with bytes 65 and 66 becomes AB; a missing id
        // becomes the string None.
        val corrId = if (corrIdBytes == null) "None" else corrIdBytes.map(_.toChar).mkString
        val stringMessage = new String(message.getBody, "UTF-8")
        blk(corrId, stringMessage)
      } catch {
        case cnfe: ClassNotFoundException =>
          Logger.error("UNEXPECTED ERROR (sometime happens in development mode): " + cnfe)
        // Other failures are logged at debug level and rethrown wrapped, so the container sees the
        // delivery fail.
        case e: Exception =>
          Logger.debug("Stack trace: ", e)
          throw new Exception(e)
      }
    }
  }
  container.setMessageListener(new MessageListenerAdapter(listener, new CustomMessageConverter))

  def start() {
    container.start()
  }

  def stop() {
    container.stop()
  }
}

class CustomMessageConverter extends SimpleMessageConverter {
  // hands the raw message to the listener without conversion
  override def fromMessage(message: Message) = message
}
