/*
 * Serves authenticated HTTP actions that read, create, change, copy, delete and test
 * configurations in ConfigurationsStorage, and that start, stop or restart the injected
 * BusInstance. Request bodies are parsed by ConfigurationJson, and replies are built with
 * ConfigurationJson, ResourceTypeJson, PropertyDefJson and the Error formats below. Update, delete
 * and removeQs change state and then call stop followed by start on the bus. Run and stop check
 * bus.state first and answer 405 when the bus is in the wrong state.
 */
package controllers

import java.util.NoSuchElementException
import javax.inject.Inject

import bus.api.{LoginException, AccessException}
import bus.json.{PropertyDefJson, ResourceTypeJson, ConfigurationJson}
import bus.models.Error
import bus.run.BusInstance
import bus.models.Configuration
import bus.storage.{ResourceTypesStorage, NotFoundException, ConfigurationsStorage}
import play.api.i18n.{ Messages, MessagesApi, I18nSupport, Lang }
import play.api.libs.json._
import play.api.libs.functional.syntax._
import play.api.{Logger}
import play.api.mvc._
import scala.collection.mutable

class ConfigurationsController @Inject() (val messagesApi: MessagesApi,
                                          implicit val bus: BusInstance) extends Controller with I18nSupport {

  /**
   * Turns each Error into an object with fieldName and message keys; test relies on it to
   * serialise its error list.
   */
  implicit val errorWrites: OWrites[Error] = (
    (__ \ "fieldName").write[String] and
      (__ \ "message").write[String]
    )(unlift(Error.unapply))

  implicit val errorReads: Reads[Error] = (
    (__ \ "fieldName").read[String] and
      (__ \ "message").read[String]
    )(Error.apply _)

  def index = AuthAction {
    val configurations = ConfigurationsStorage.findAllHidePassword
    // Only resource types whose uri appears in some configuration are returned next to the
    // configurations.
    val usedResourceTypeUris = Configuration.usedResourceTypeUris(configurations)
    val usedResourceTypes = ResourceTypesStorage.findAll.filter(usedResourceTypeUris contains _.resourceTypeUri)
    Ok(Json.toJson(JsObject(Seq("configurations" -> JsArray(configurations.map(ConfigurationJson.toJsValue(_))),
                                "resourceTypes" -> JsArray(usedResourceTypes.map(ResourceTypeJson.toJsValue(_)))))))
  }

  def show(id: String) = AuthAction { req =>
    val cnf = ConfigurationsStorage.findByIdHidePassword(id)
    Ok(Json.toJson(ConfigurationJson.toJsValue(cnf)))
  }

  def create = AuthAction(parse.json) { req =>
    val cnf = ConfigurationJson.validateJsValue(req.body)
    val resultCnf = ConfigurationsStorage.create(cnf)
    Ok(Json.toJson(ConfigurationJson.toJsValue(resultCnf)))
  }

  /**
   * The body limit is 1024 * 15000 = 15,360,000 bytes. The configuration is saved before the state
   * check, so a 405 reply still leaves the change stored.
   */
  def update(id: String) = AuthAction(parse.json(maxLength = 1024 * 15000)) { req =>
    val cnf = ConfigurationJson.validateJsValue(req.body)
    val resultCnf = ConfigurationsStorage.updateButProtectPasswords(cnf)
    import bus.RUNNING
    bus.state match {
      case RUNNING =>
        bus.stop()
        bus.start()
        Ok(Json.toJson(ConfigurationJson.toJsValue(resultCnf)))
      case _ =>
        MethodNotAllowed("The restart was rejected, bus is not running.")
    }
  }

  def duplicate(id: String) = AuthAction(parse.json) { req =>
    // Appends "d", so "proj" becomes "projd".
    def transformProjectName(name: String) = name + "d"

    // expects a uri of three ':'-separated parts, the middle one being the project name
    def transformProjectUri(origUri: String) = {
      // Parts after the third are dropped: "a:b:c:d" gives "a:bd:c". With fewer than three parts,
      // p(2) throws, and the generic catch turns that into BadRequest.
      val p = origUri.split(':')
      p(0) + ":" + transformProjectName(p(1)) + ":" + p(2)
    }

    try {
      val name = (req.body \ "name").as[String]
      // A missing id raises NoSuchElementException rather than NotFoundException, so it falls into
      // the generic case and yields BadRequest, not NotFound.
      val cnf = ConfigurationsStorage.findById(id).getOrElse(throw new NoSuchElementException(s"Configuration $id not found"))
      // The first three positional fields become None, the requested name and false. Each
      // endpointId and each resourceTypeRef endpointUri is renamed with the same "d" suffix so the
      // copy's references line up.
      val duplicate = cnf.copy(None,
                           name,
                           false,
                           endpoints = cnf.endpoints.map(p => p.copy(endpointId = transformProjectName(p.endpointId))),
                           syncProfiles = cnf.syncProfiles.map(n => n.copy(resourceTypeRefs = n.resourceTypeRefs.map(r => r.copy(endpointUri = transformProjectUri(r.endpointUri))))))
      val resultCnf = ConfigurationsStorage.create(duplicate)
      Ok(Json.toJson(ConfigurationJson.toJsValue(resultCnf)))
    }
    catch {
      case _: NotFoundException => NotFound
      case _: Exception => BadRequest
    }
  }

  def delete(id: String) = AuthAction {
    try {
      // The lookup happens before bus.stop, so an unknown id returns NotFound without touching the
      // bus.
      val cnf = ConfigurationsStorage.findById(id).getOrElse(throw new NotFoundException(s"Configuration $id not found"))
      bus.stop()
      ConfigurationsStorage.delete(cnf)
      bus.start()
      Ok("deleted")
    }
    catch {
      case _ : NotFoundException => NotFound
    }
  }

  /**
   * The limit is 1024 * 1024 * 15 = 15,728,640 bytes. The posted configuration is saved before
   * testing, and an empty JSON array means every check passed.
   */
  def test(id: String, projectUri: String) = AuthAction(parse.json(maxLength = 1024 * 1024 * 15)) { req =>
    val errors = mutable.MutableList[Error]()
    val cnf = ConfigurationJson.validateJsValue(req.body)
    ConfigurationsStorage.updateButProtectPasswords(cnf)
    val endpointRun = bus.endpointRunForTest(id, projectUri)
    val endpoint = endpointRun.endpoint
    val projectName = endpoint.projectName
    try {
      endpointRun.checkEndpointConnection()
      val checkProject = endpointRun.checkProject(projectName)
      // If the connection works but the project check returns false, the reply is one projectName
      // error.
      if (checkProject == false) {
        errors += Error("projectName", "Project does not exist or is not accessible.")
      }
    } catch {
      // A login failure reports two entries, on username and on password.
      case _: LoginException =>
        errors += Error("username", "Username or")
        errors += Error("password", "Password is wrong")
      case _: AccessException =>
        errors += Error("url", "url does not exist")
        Logger.warn("url: " + endpoint.url + " does not exist.")
      case _: Exception =>
        errors += Error("url", "Not possible to connect:")
    }
    Ok(Json.toJson(errors))
  }

  def run() = AuthAction { req =>
    import bus.STOPPED
    bus.state match {
      // A start is only triggered from STOPPED; any other state is rejected with 405.
      case STOPPED =>
        bus.start()
        Ok("The start was triggered")
      case _ =>
        MethodNotAllowed("The start was rejected, bus is not stopped.")
    }
  }

  def stop() = AuthAction { req =>
    import bus.STOPPED
    bus.state match {
      // Any state other than STOPPED, including a transitional one, leads to bus.stop.
      case STOPPED =>
        MethodNotAllowed("The stop was rejected, bus is already stopped.")
      case _ =>
        bus.stop()
        Ok("The stop was triggered.")
    }
  }

  def resourceTypeHeaders(id: String, endpointUri: String) = AuthAction {
    // Loads the resource type headers through endpointRunForTest for the given configuration and
    // endpoint.
    val endpointRun = bus.endpointRunForTest(id, endpointUri)
    val headers = endpointRun.resourceTypeHeaders()
    Ok(Json.prettyPrint(JsArray(headers.map(ResourceTypeJson.toJsValue(_)))))
  }

  def resourceTypeDetail(id: String, endpointUri: String, resourceTypeName: String) = AuthAction {
    val endpointRun = bus.endpointRunForTest(id, endpointUri)
    val propertyDefs = endpointRun.resourceTypeDetail(resourceTypeName)
    Ok(Json.prettyPrint(JsArray(propertyDefs.map(PropertyDefJson.toJsValue(_)))))
  }

  def removeQs() = AuthAction { req =>
    bus.stop()
    bus.removeRabbitElements()
    bus.start()
    // The reply text is looked up in the default language, not the request's.
    Ok(messagesApi("queuesRemoved.message")(Lang.defaultLang))
  }

  def resync(id: String) = AuthAction(parse.json) { req =>
    // This read is outside the try, so a missing or non-string field is not caught by the handlers
    // below.
    val normResourceTypeName = (req.body \ "normResourceTypeName").as[String]
    try {
      // The .get calls throw NoSuchElementException for an unknown id or profile name, which ends
      // in InternalServerError.
      ConfigurationsStorage.findById(id).get.syncProfiles.find(_.name == normResourceTypeName).get.resourceTypeRefs.map {
        rtRef => bus.resourceTypeRunList.find(urtr => urtr.uri == rtRef.endpointRtUri) match {
          // A successful resync gives None, so the first "already_started" or "disconnected"
          // result wins. When every ref resyncs, as with two refs both returning true, the reply
          // is a bare Ok.
          case Some(r) => if (r.resync()) {None} else {Some(Ok("already_started"))}
          case None => Some(Ok("disconnected"))
        }
      }
        .flatten
        .headOption
        .getOrElse(Ok)
    }
    catch {
      case _: NotFoundException => NotFound
      case _: Exception => InternalServerError
    }
  }

}
