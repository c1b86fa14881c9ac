package bus.run

/**
 * What every endpoint run sees of the bus: the connection to the broker.
 */
trait Bus extends RabbitConnectionFactory
