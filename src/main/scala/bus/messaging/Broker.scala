/*
 * Holds one shared RabbitMQ connection factory, configured from the rabbitMQ settings' username,
 * password and host when the object first initializes, plus a RabbitAdmin built over it.
 */
package bus.messaging

import bus.main.BusConfig.rabbitMQ
import org.springframework.amqp.rabbit.connection.CachingConnectionFactory
import org.springframework.amqp.rabbit.core.RabbitAdmin

class Broker
object Broker {
  // connection to the broker
  val rabbitConnFactory = new CachingConnectionFactory
  private def config(key: String): String = rabbitMQ.getString(key)
  rabbitConnFactory.setUsername(config("username"))
  rabbitConnFactory.setPassword(config("password"))
  rabbitConnFactory.setHost(config("host"))

  // admin of broker's objects
  val rabbitAdmin = new RabbitAdmin(rabbitConnFactory)
}
