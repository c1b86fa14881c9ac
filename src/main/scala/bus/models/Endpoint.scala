/*
 * An endpoint's configuration and the uri that identifies it across the bus.
 */
package bus.models

import java.util.TimeZone

/**
 * A project at an ALM server; endpointType chooses the adapter.
 */
case class Endpoint(endpointType: String,
                    endpointId: String,
                    endpointLabel: String = "",
                    projectName: String,
                    url: String,
                    username: String,
                    password: String,
                    uiStyle: String = "ep-color-1",
                    timeZone: String = "") {

  /**
   * Example: type t, id e1 and project P give t:e1:P; ResourceTypeRef.endpointRtUri appends ":"
   * and the type name to this.
   */
  def endpointUri: String = Endpoint.endpointUri(endpointType, endpointId, projectName)

  /**
   * A null or empty timeZone yields the JVM's default zone id.
   */
  def timeZoneOrServerDefault(): String = if (timeZone == null || timeZone.isEmpty) TimeZone.getDefault.getID else timeZone
}

object Endpoint {
  def endpointUri(endpointType: String, endpointId: String, projectName: String): String =
    s"$endpointType:$endpointId:$projectName"
}
