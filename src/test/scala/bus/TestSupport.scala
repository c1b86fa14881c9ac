package bus

import java.nio.file.{Files, Path, Paths}

import bus.models.User
import bus.run.BusInstance
import bus.storage.{CentralStorage, UsersStorage}
import play.api.inject.guice.GuiceApplicationBuilder
import play.api.libs.json._
import play.api.mvc.{AnyContentAsEmpty, Result}
import play.api.test.FakeRequest
import play.api.test.Helpers._
import play.api.{Application, Play}

import scala.concurrent.Future

/**
 * Starts what the tests need: the Mongo stand-in, stand-in server state in a temporary folder and
 * the application, signed in as an internal user.
 */
object TestSupport {
  lazy val dataDir: Path = {
    val d = Files.createTempDirectory("bus-test")
    System.setProperty("polarion.standin.dir", d.resolve("polarion").toString)
    System.setProperty("tfs.standin.dir", d.resolve("tfs").toString)
    d
  }

  var app: Application = null
  var sessionData: Seq[(String, String)] = Nil

  def bus: BusInstance = app.injector.instanceOf[BusInstance]

  /**
   * A new application over an empty database; settings override conf/application.conf.
   */
  def startApp(settings: (String, Any)*): Application = {
    dataDir
    stubs.mongo.MongoStandIn.start()
    CentralStorage.db.dropDatabase()
    app = new GuiceApplicationBuilder().configure(settings: _*).build()
    Play.start(app)
    bus.removeRabbitElements() // queues and messages left by earlier runs
    UsersStorage.saveAll(List(User(None, "tester", "secret")))
    val login = call(FakeRequest(POST, "/login").withJsonBody(Json.obj("username" -> "tester", "password" -> "secret", "rememberme" -> false)))
    sessionData = session(login).data.toSeq
    app
  }

  def stopApp(): Unit = if (app != null) { Play.stop(app); app = null }

  def call[T](req: FakeRequest[T])(implicit w: play.api.http.Writeable[T]): Future[Result] = route(app, req).get

  def signedIn(method: String, path: String): FakeRequest[AnyContentAsEmpty.type] = FakeRequest(method, path).withSession(sessionData: _*)

  def get(path: String): Future[Result] = call(signedIn(GET, path))

  def send(method: String, path: String, body: JsValue): Future[Result] = call(signedIn(method, path).withJsonBody(body))

  /**
   * Writes the state of a Polarion stand-in server: the example state, with or without its work items.
   */
  def polarionServer(port: Int, withItems: Boolean): Unit = {
    val example = Json.parse(Files.readAllBytes(Paths.get("stubs/polarion/example/localhost_8081.json"))).as[JsObject]
    val state = if (withItems) example else example + ("workItems" -> Json.arr())
    Files.createDirectories(dataDir.resolve("polarion"))
    Files.write(dataDir.resolve("polarion").resolve(s"localhost_$port.json"), Json.prettyPrint(state).getBytes("UTF-8"))
  }

  /**
   * Two Polarion stand-in servers on port and port + 1, the second without work items, and their
   * endpoints id1 and id2.
   */
  def polarionPair(id: String, port: Int, withItems: Boolean): (JsObject, JsObject) = {
    polarionServer(port, withItems)
    polarionServer(port + 1, withItems = false)
    (endpoint("polarionws", id + "1", "ProjectA", s"http://localhost:$port"), endpoint("polarionws", id + "2", "ProjectA", s"http://localhost:${port + 1}"))
  }

  /**
   * Read again while the stand-in is half way through writing the file.
   */
  def polarionState(port: Int, tries: Int = 20): JsValue = {
    val file = dataDir.resolve("polarion").resolve(s"localhost_$port.json")
    scala.util.Try(Json.parse(Files.readAllBytes(file))).getOrElse {
      if (tries == 0) throw new IllegalStateException(s"$file is not readable")
      Thread.sleep(200)
      polarionState(port, tries - 1)
    }
  }

  def editPolarion(port: Int)(f: JsObject => JsObject): Unit =
    Files.write(dataDir.resolve("polarion").resolve(s"localhost_$port.json"), Json.prettyPrint(f(polarionState(port).as[JsObject])).getBytes("UTF-8"))

  def endpoint(endpointType: String, id: String, project: String, url: String, user: String = "admin", password: String = "admin"): JsObject =
    Json.obj("endpointType" -> endpointType, "endpointId" -> id, "endpointLabel" -> id, "projectName" -> project, "url" -> url,
      "username" -> user, "password" -> password, "uiStyle" -> "ep-color-1", "timeZone" -> "")

  /**
   * A resource type reference observed every 2 seconds, mapping each property to the same name.
   */
  def ref(endpoint: JsObject, resourceType: String, props: Seq[String], main: Boolean): JsObject = Json.obj(
    "endpointUri" -> s"${(endpoint \ "endpointType").as[String]}:${(endpoint \ "endpointId").as[String]}:${(endpoint \ "projectName").as[String]}",
    "resourceTypeName" -> resourceType, "processOriginalResources" -> true, "syncHyperlinks" -> true, "mainResourceType" -> main,
    "cronExpression" -> "0/2 * * * * ?", "doStart" -> true,
    "propertyRefs" -> props.map(p => Json.obj("normPropertyName" -> p, "propertyName" -> p)))

  def configuration(name: String, endpoints: Seq[JsObject], refs: Seq[JsObject], props: Seq[String]): JsObject = Json.obj(
    "name" -> name, "active" -> true, "endpoints" -> endpoints,
    "syncProfiles" -> Json.arr(Json.obj("name" -> "normTask", "propertyDefs" -> props.map(p => Json.obj("name" -> p)), "resourceTypeRefs" -> refs)))

  /**
   * Stores the configuration, then the resource types that the endpoint reports for it, then
   * restarts the bus; returns the configuration's id.
   */
  def createAndRun(config: JsObject, types: Seq[(JsObject, String)]): String = {
    val id = (contentAsJson(send(POST, "/configurations", config)) \ "id").as[String]
    val stored = types.map { case (ep, rt) =>
      val uri = s"${(ep \ "endpointType").as[String]}:${(ep \ "endpointId").as[String]}:${(ep \ "projectName").as[String]}"
      val detail = contentAsJson(get(s"/configurations/$id/endpoints/$uri/resourceTypeDetail/$rt"))
      Json.obj("url" -> (ep \ "url").as[String], "projectName" -> (ep \ "projectName").as[String], "name" -> rt, "propertyDefs" -> detail)
    }
    status(send(PUT, "/resourceTypes/update", JsArray(stored))) // stores them
    status(get("/configurations/stop"))
    status(get("/configurations/run"))
    id
  }

  def eventually(seconds: Int)(condition: => Boolean): Boolean = {
    val end = System.currentTimeMillis + seconds * 1000L
    while (!condition) {
      if (System.currentTimeMillis > end) return false
      Thread.sleep(500)
    }
    true
  }
}
