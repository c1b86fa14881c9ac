package bus.messaging

/*
 * Aquí tenemos varias funciones, que manejan todo lo que tiene que ver con 
 * los comunicadores: los elementos de RabbitMQ:  exchanges, colas, etc.
 * 
 * gestionarlos, crearlos, borrarlos, purgarlos, averiguar sus nombres. 
 */

import bus.run.RabbitConnectionFactory
import bus.run.BusInstance
import org.springframework.amqp.rabbit.core.RabbitAdmin
import play.api.libs.ws._
import play.api.Play.current
import scala.concurrent._
import scala.concurrent.duration._
import play.api.libs.json._
import bus.models.Endpoint
import play.api.Logger
import bus.main.BusConfig

/**
 * The body below runs when the trait is mixed in, so the credentials and host are set on the
 * factory before rabbitAdmin is built and before any connection is opened.
 */
trait RabbitInfra extends RabbitConnectionFactory {
  val bus: BusInstance

  private def config(key: String) = {
    BusConfig.rabbitMQ.getString(key)
  }

  /**
   * setting the parameters to the factory that will produce the connections
   * and create the connection
   */
  rabbitConnFactory.setUsername(config("username"))
  rabbitConnFactory.setPassword(config("password"))
  rabbitConnFactory.setHost(config("host"))

  /**
   * Lazy, so the broker is contacted on first use, after the factory has its credentials.
   */
  lazy val rabbitConnection = rabbitConnFactory.createConnection();

  def createChannel() = rabbitConnection.createChannel(false)

  /**
   * get all the "communicators" of RabbitMQ:
   * the elements that have names, and exist inside a vhost: exchanges and queues
   *
   * "elementType" parameter should be "exchanges" or "queues"
   *
   */

  def getRabbitElements(elementType: String): List[String] = {

    val host = config("host")

    // Management HTTP API on port 15672, not the AMQP port.
    val url = s"http://$host:15672/api/" + elementType

    /*
     * it is needed to authenticate against the management console
     *
     * this is NOT the way to do it; it should be codified just once
     * (almost surely inside the RabbitFactoryConnection)
     * @TODO -- correct it!
     */
    
    val resF = WS.url(url).withAuth(config("username"),config("password"),WSAuthScheme.BASIC).get()
    // Blocks the caller for up to 10 seconds, then throws a TimeoutException.
    val res = Await.result(resF, 10 seconds)

    /*
     * The JSON that we receive has this format:
     * [ {"name":"exchangeName1", ... },
     *   {"name":"exchangeName2", ... },
     *   ...
     * ]
     */
    val jsValue = Json.parse(res.body)

    // we want to return the list of values of the "name"s in each element
    val jsSeq = jsValue \\ "name"
    // The recursive search collects "name" at any depth, and as[String] throws if one of them is
    // not a string.
    val list = jsSeq.map(_.as[String]).toList

    // Only names with the "bus" prefix are returned, so the removal methods never touch other
    // elements.
    list filter (e => e.startsWith("bus"))
  }

  /**
   *
   * empty a Queue, deleting its content
   */
  def cleanRabbitQueue(name: String) = {
    // The bus is stopped for the purge and started again afterwards.
    bus.stop()
    rabbitAdmin.purgeQueue(name, true)
    bus.start()
    Logger.info(s"Queue $name was cleaned")
  }
  /**
   * remove a RabbitMQ element (exchange or queue): in fact, both can be done
   * @TODO check that it works with an exchange
   */
  def removeRabbitElement(name: String) = {
    // find gives an Option: on None, forall does nothing; on Some, it deletes that element. A name
    // that is both an exchange and a queue loses both.
    getRabbitElements("exchanges").find(x => x == name) forall
      (x =>
        rabbitAdmin.deleteExchange(x))
    getRabbitElements("queues").find(x => x == name) forall
      (x =>
        rabbitAdmin.deleteQueue(x))
    Logger.info(s"RabbitMQ $name was removed")
  }

  /**
   * remove all RabbitMQ elements (exchanges and queues)
   */
  def removeRabbitElements() = {
    getRabbitElements("exchanges") foreach (x => rabbitAdmin.deleteExchange(x))
    getRabbitElements("queues") foreach (x => rabbitAdmin.deleteQueue(x))
    Logger.info(s"All RabbitMQ elements were removed")
  }

  /**
   * gets some info about queues
   */

  def getMonitoringInfo() = {
    val host = config("host")

    /*
     * only queues, and all the (exchanges, queues, etc.) associated
     * to the specific vhost
     */

    val url = s"http://$host:15672/api/queues"
    /*
     * we need to authenticate against the management console
     *
     * this is NOT the way to do it; it should be codified just once
     * (almost surely inside the RabbitFactoryConnection)
     * @TODO -- correct it!
     */

    val resF = WS.url(url).withAuth(config("username"),config("password"),WSAuthScheme.BASIC).get()
    val res = Await.result(resF, 10 seconds)

    // Throws unless the response is a JSON array.
    val jsArray: JsArray = Json.parse(res.body).as[JsArray]

    val seqJsValue: Seq[JsValue] = jsArray.value.seq

    /* "monitoring info" is maintained for each QUEUE
     *  In particular, we are interested in the following keys:
     *
     *   	- name: name of the queue
     *   	- messages persistent: the number of messages inside
     *
     */

    val seq = seqJsValue.map(
      js => (
        (js \ "name").as[String],
        (js \ "messages_persistent").asOpt[Int].getOrElse(0)))
    // This is not filtered by the "bus" prefix; a queue the broker has not counted yet has 0 messages.
    seq.toMap
  }

  val rabbitAdmin = new RabbitAdmin(rabbitConnFactory)

  def endpoints(): List[Endpoint]
}
