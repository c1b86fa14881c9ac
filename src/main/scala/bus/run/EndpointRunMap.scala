/*
 * A mutable registry of endpoint runs, keyed by endpoint uri.
 */
package bus.run

trait EndpointRunMap {
  var endpointRunMap: Map[String, EndpointRun] = Map()

  def addEndpointRun(endpointRun: EndpointRun): EndpointRun = {
    // A run whose endpoint has the same uri replaces the earlier entry.
    endpointRunMap += endpointRun.endpoint.endpointUri -> endpointRun
    endpointRun
  }

  def getEndpointRun(endpointUri: String): EndpointRun =
    // An unknown uri throws NoSuchElementException instead of returning null.
    endpointRunMap.getOrElse(endpointUri, throw new NoSuchElementException(s"Endpoint $endpointUri not found"))

  def endpointRunList: List[EndpointRun] = endpointRunMap.values.toList

  def resetEndpointRunMap() = endpointRunMap = Map()
}
