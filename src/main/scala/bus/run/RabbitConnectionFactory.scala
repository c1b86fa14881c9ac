package bus.run

import org.springframework.amqp.rabbit.connection.CachingConnectionFactory

/**
 * The factory of connections to RabbitMQ; RabbitInfra sets its host and credentials.
 */
trait RabbitConnectionFactory {
  val rabbitConnFactory = new CachingConnectionFactory
}
