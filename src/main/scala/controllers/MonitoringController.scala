/*
 * Builds a JSON snapshot of queued message counts for each stored configuration, used endpoint and
 * bus resource type, and lets callers purge one queue or remove all queue elements. Each request
 * reads the counts from the bus again, and index matches them to endpoints through the generated
 * channel names.
 */
package controllers

import javax.inject.Inject

import bus.mon.{MonChannel, MonConfig, MonEndpoint}
import play.api.i18n.{I18nSupport, Messages}

import play.api.libs.json.{JsArray, JsObject, Json}
import bus.run.BusInstance
import play.api.i18n.MessagesApi
import bus.messaging.ChannelName
import play.api.mvc.Controller
import bus.storage.ConfigurationsStorage
import bus.json.MonitoringJson._

class MonitoringController @Inject()(
  val messagesApi: MessagesApi,
  val bus: BusInstance
) extends Controller with I18nSupport {

  def index = AuthAction {
    // Read once per request, so all channels in one response come from the same snapshot.
    val queueMap = bus.getMonitoringInfo
    val configurations = ConfigurationsStorage.findAll
    // Every stored configuration must carry an id, since id.get throws on None.
    val monConfigs = for {
      config <- configurations
    } yield MonConfig(
      config.id.get,
      config.name,
      config.active,
      for {
        usedEndpoint <- config.usedEndpoints
      } yield MonEndpoint(
        endpointType = usedEndpoint.endpointType,
        endpointId = usedEndpoint.endpointId,
        endpointLabel = usedEndpoint.endpointLabel,
        projectName = usedEndpoint.projectName,
        url = usedEndpoint.url,
        monChannels = for {
          resourceType <- bus.resourceTypesList
        } yield {
          // queue names of this endpoint and resource type
          val channelName = new ChannelName {
            val endpoint = usedEndpoint
            val resourceTypeName = resourceType.name
          }
          // A queue name missing from the snapshot counts as 0, so absent and empty queues look
          // alike.
          val messagesOut = queueMap.getOrElse(channelName.channelName("out"), 0)
          val messagesIn = queueMap.getOrElse(channelName.channelName("in"), 0)
          MonChannel(
            usedEndpoint,
            resourceType.name,
            resourceType.label,
            messagesOut,
            messagesIn
          )
        }
      )

    )

    Ok(Json.toJson(JsObject(Seq("monConfigs" -> JsArray(monConfigs.map(o => toJsValue(o)))))))
  }

  def cleanQueue(queueName: String) = AuthAction { implicit req =>
    val queueMap = bus.getMonitoringInfo
    // Only names present in the current snapshot are cleaned; others get a not-found text, still
    // with status 200.
    queueMap.get(queueName) match {
      case None => Ok(Json.toJson(s"Queue: $queueName not found"))
      case _ => bus.cleanRabbitQueue(queueName)
        Ok(Json.toJson(s"Queue: $queueName is cleaned"))
    }
  }

  def removeAllQueues() = AuthAction { req =>
    bus.removeRabbitElements()
    Ok(Messages("queuesRemoved.message"))
  }
}
