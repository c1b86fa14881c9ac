/*
 * Gives a resource type run two queue listeners, built with it but idle until startReceiving.
 * In-channel messages go to the endpoint run, and each out-channel message gets its own fresh
 * storage and Normalized handler.
 */
package bus.messaging

import bus.run.{ ResourceTypeRun, Normalized, BusInstance }
import bus.storage.NormResourcesStorage

trait MessageReceiver { this: ResourceTypeRun =>
  val receiver = new SpringReceiver(bus, channelName("in"))({
    (correlationId, message) =>
      endpointRun.receiveMessage(this, correlationId, message)
  })

  val normReceiver = new SpringReceiver(bus, channelName("out"))({
    (correlationId, message) =>
      val busInstance = bus.asInstanceOf[BusInstance]
      val normResourcesStorage = new NormResourcesStorage(busInstance)
      val normalized = new Normalized(busInstance, this, normResourcesStorage)
      normalized.receiveMessage(message)
  })

  def startReceiving() = {
    receiver.start()
    normReceiver.start()
  }

  def stopReceiving() = {
    receiver.stop()
    normReceiver.stop()
  }
}
