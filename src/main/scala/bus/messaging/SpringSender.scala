/*
 * Builds one UTF-8 JSON AMQP message when constructed, then publishes it to the given exchange
 * each time send() is called, using a template over the shared Rabbit connection factory.
 */
package bus.messaging

/*
 * implements the sending of a JSON message, by using 
 * Spring-amqp
 */
import bus.run.RabbitConnectionFactory
import org.springframework.amqp.core.MessageProperties
import org.springframework.amqp.core.Message
import org.springframework.amqp.rabbit.core.RabbitTemplate

class SpringSender(busInstance: RabbitConnectionFactory, exchangeName: String, correlationId: String, message: String) {
  
  val template = new RabbitTemplate(busInstance.rabbitConnFactory)

  val messageProperties = new MessageProperties

  messageProperties.setContentType("application/json")
  messageProperties.setContentEncoding("UTF-8")
  if (correlationId != null)
    // Each char is narrowed to a single byte, so "ab" becomes bytes 97, 98.
    messageProperties.setCorrelationId(correlationId.toArray.map(_.toByte));

  val amqpMessage = new Message(message.getBytes("UTF-8"), messageProperties)

  /**
   * The routing key is empty, and the prebuilt Message is sent without conversion.
   */
  def send() = template.convertAndSend(exchangeName, "", amqpMessage);

}
