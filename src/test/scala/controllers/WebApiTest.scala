/*
 * Every test shares one application started by the companion, which stores an inactive
 * configuration "idle" on port 8304 and runs "main" between simulated Polarion servers from 8301.
 * In main, both refs have doStart false, so nothing is observed. get and send make signed-in
 * requests, as get("/test") passing shows, while call with a bare FakeRequest carries no session.
 * Tests that change the bus state call running() first and mostly leave the bus running, since
 * JUnit fixes no order between them.
 */
package controllers

import bus.main.BusConfig
import bus.storage.{ConfigurationsStorage, ResourceTypesStorage, UsersStorage}
import org.junit.Assert._
import org.junit.{AfterClass, BeforeClass, Test}
import org.springframework.amqp.core.Queue
import org.springframework.amqp.rabbit.core.RabbitTemplate
import play.api.libs.json._
import play.api.test.FakeRequest
import play.api.test.Helpers.{call => _, _}
import bus.TestSupport._

/**
 * The HTTP API through the application's routes: session, users, configurations, endpoint check
 * and metadata, bus control, queues, monitoring, resync, resource types, log and UI.
 */
class WebApiTest {
  import WebApiTest._

  /**
   * Posts JSON credentials with the rememberme flag; callers read its status or its session.
   */
  def login(user: String, password: String, remember: Boolean = false) =
    call(FakeRequest(POST, "/login").withJsonBody(Json.obj("username" -> user, "password" -> password, "rememberme" -> remember)))

  /**
   * Starts the bus only when needed, because /configurations/run answers METHOD_NOT_ALLOWED on a
   * running bus.
   */
  def running(): Unit = if (bus.state != bus.RUNNING) status(get("/configurations/run"))

  @Test def session(): Unit = {
    assertEquals(UNAUTHORIZED, status(call(FakeRequest(GET, "/test"))))
    assertEquals(OK, status(get("/test")))
    assertEquals(UNAUTHORIZED, status(login("tester", "wrong")))
    // A login without a password is refused.
    assertEquals(UNAUTHORIZED, status(call(FakeRequest(POST, "/login").withJsonBody(Json.obj("username" -> "tester")))))
    // "remember me" keeps username and password in the session, which sign in again without its id
    val kept = play.api.test.Helpers.session(login("tester", "secret", remember = true)).data - "sessionId"
    assertNotEquals(Some("secret"), kept.get("password")) // the password travels encrypted
    assertEquals(OK, status(call(FakeRequest(GET, "/test").withSession(kept.toSeq: _*))))
    assertEquals(UNAUTHORIZED, status(call(FakeRequest(GET, "/test").withSession("username" -> "tester", "password" -> "x"))))
    // users not stored here sign in through the Polarion server of polarionAuthenticationServer
    polarionServer(new java.net.URL(BusConfig.polarionAuthenticationServer).getPort, withItems = false)
    assertEquals(OK, status(login("admin", "admin")))
    assertEquals(UNAUTHORIZED, status(login("admin", "wrong")))
    assertEquals(UNAUTHORIZED, status(login("jdoe", "secret"))) // lacks the role
    val other = play.api.test.Helpers.session(login("tester", "secret")).data.toSeq
    val out = call(FakeRequest(POST, "/logout").withSession(other: _*))
    assertEquals(OK, status(out))
    assertTrue(play.api.test.Helpers.session(out).isEmpty)
    // Logging out voids the session's id, so the copied session no longer signs in.
    assertEquals(UNAUTHORIZED, status(call(FakeRequest(GET, "/test").withSession(other: _*)))) // its id is void
    assertEquals(OK, status(get("/test")))
  }

  @Test def users(): Unit = {
    // Sends the whole user list; users left out of it are removed, as the last three assertions
    // show.
    def save(users: (String, String)*) = send(POST, "/users", Json.obj("users" -> users.map { case (u, p) => Json.obj("username" -> u, "password" -> p) }))
    def names = (contentAsJson(get("/users")) \ "users").as[Seq[JsObject]].map(u => (u \ "username").as[String]).toSet
    val saved = save("tester" -> "secret", "ann" -> "pw")
    assertEquals(OK, status(saved))
    assertEquals(Set("tester", "ann"), names)
    assertEquals(contentAsJson(get("/users")), contentAsJson(saved)) // the stored users come back
    // The stored password is not the plain one given.
    assertNotEquals("pw", UsersStorage.findByUsername("ann").get.passwordInt)
    assertEquals(OK, status(login("ann", "pw")))
    assertEquals(OK, status(save("tester" -> "secret", "ann" -> "new")))
    assertEquals(OK, status(login("ann", "new")))
    assertEquals(UNAUTHORIZED, status(login("ann", "pw")))
    // An entry without a password makes the whole save fail, leaving the users unchanged.
    assertEquals(BAD_REQUEST, status(send(POST, "/users", Json.obj("users" -> Json.arr(Json.obj("username" -> "bob"))))))
    assertEquals(Set("tester", "ann"), names)
    assertEquals(OK, status(save("tester" -> "secret")))
    assertEquals(Set("tester"), names)
    assertEquals(UNAUTHORIZED, status(login("ann", "new")))
  }

  @Test def configurations(): Unit = {
    running()
    val all = contentAsJson(get("/configurations"))
    val listed = (all \ "configurations").as[Seq[JsObject]]
    assertTrue(Set(mainId, idleId).subsetOf(listed.map(c => (c \ "id").as[String]).toSet))
    // Listed endpoints show every password as an empty string.
    assertTrue(listed.flatMap(c => (c \ "endpoints").as[Seq[JsObject]]).forall(e => (e \ "password").as[String] == ""))
    assertEquals(Seq("task", "task"), (all \ "resourceTypes").as[Seq[JsObject]].map(t => (t \ "name").as[String]))

    // update: the hidden (empty) passwords keep the stored ones; a running bus restarts with the change
    val shown = contentAsJson(get(s"/configurations/$mainId")).as[JsObject]
    assertEquals("", (shown \ "endpoints")(0).\("password").as[String])
    assertEquals(OK, status(send(PUT, s"/configurations/$mainId", shown + ("name" -> JsString("renamed")))))
    // The empty passwords in the update kept the stored ones.
    assertEquals(Seq("admin", "admin"), ConfigurationsStorage.findById(mainId).get.endpoints.map(_.password))
    assertEquals(bus.RUNNING, bus.state)
    assertTrue(bus.activeConfigs.exists(_.name == "renamed"))
    status(get("/configurations/stop"))
    // While stopped, the update answers METHOD_NOT_ALLOWED, yet the name "main" in shown is
    // stored.
    assertEquals(METHOD_NOT_ALLOWED, status(send(PUT, s"/configurations/$mainId", shown)))
    assertEquals("main", ConfigurationsStorage.findById(mainId).get.name) // stored all the same
    running()

    // create, duplicate, delete
    val created = contentAsJson(send(POST, "/configurations", shown - "id" + ("name" -> JsString("crud")) + ("active" -> JsBoolean(false))))
    val crudId = (created \ "id").as[String]
    val dup = contentAsJson(send(PUT, s"/configurations/$crudId/duplicate", Json.obj("name" -> "copy")))
    val dupId = (dup \ "id").as[String]
    val copy = ConfigurationsStorage.findById(dupId).get
    assertEquals(("copy", false), (copy.name, copy.active))
    // The copy's endpoint ids get a "d" suffix: wp1 becomes wp1d.
    assertEquals(Seq("wp1d", "wp2d"), copy.endpoints.map(_.endpointId))
    assertEquals(copy.endpoints.map(_.endpointUri), copy.usedEndpoints.map(_.endpointUri))
    // A missing name and an unknown id both give BAD_REQUEST on duplicate.
    assertEquals(BAD_REQUEST, status(send(PUT, s"/configurations/$crudId/duplicate", Json.obj())))
    assertEquals(BAD_REQUEST, status(send(PUT, s"/configurations/$unknown/duplicate", Json.obj("name" -> "x"))))
    assertEquals(OK, status(call(signedIn(DELETE, s"/configurations/$dupId"))))
    assertEquals(OK, status(call(signedIn(DELETE, s"/configurations/$crudId"))))
    // Deleting an unknown id gives NOT_FOUND.
    assertEquals(NOT_FOUND, status(call(signedIn(DELETE, s"/configurations/$unknown"))))
    assertEquals(Nil, ConfigurationsStorage.findAll.flatMap(_.id).filter(Set(crudId, dupId)))
    assertEquals(bus.RUNNING, bus.state)
  }

  @Test def endpointCheckAndMetadata(): Unit = {
    polarionServer(8303, withItems = false)
    val ep = endpoint("polarionws", "wc1", "ProjectA", "http://localhost:8303")
    // An inactive configuration holding only this endpoint, used just for checks.
    val cnf = contentAsJson(send(POST, "/configurations", Json.obj("name" -> "check", "active" -> false, "endpoints" -> Json.arr(ep), "syncProfiles" -> Json.arr()))).as[JsObject]
    def check(uri: String, e: JsObject) =
      // Sends the configuration with its endpoint replaced and returns the failing field names.
      contentAsJson(send(PUT, s"/configurations/${(cnf \ "id").as[String]}/test/$uri", cnf + ("endpoints" -> Json.arr(e)))).as[Seq[JsObject]].map(x => (x \ "fieldName").as[String])
    assertEquals(Nil, check("polarionws:wc1:ProjectA", ep + ("password" -> JsString("")))) // keeps the stored password
    // A wrong password flags both username and password.
    assertEquals(Seq("username", "password"), check("polarionws:wc1:ProjectA", ep + ("password" -> JsString("wrong"))))
    assertEquals(Seq("projectName"), check("polarionws:wc1:Nope", ep + ("projectName" -> JsString("Nope"))))

    // Metadata is read from main's first endpoint, served on port 8301.
    val base = s"/configurations/$mainId/endpoints/polarionws:wp1:ProjectA"
    assertTrue(contentAsJson(get(s"$base/resourceTypeHeaders")).as[Seq[JsObject]].exists(t => (t \ "name").as[String] == "task"))
    val defs = contentAsJson(get(s"$base/resourceTypeDetail/task")).as[Seq[JsObject]]
    // The values of one property's enum definitions, in order; empty if the property is absent.
    def enums(p: String) = defs.find(d => (d \ "name").as[String] == p).toSeq.flatMap(d => (d \ "enumValueDefs").as[Seq[JsObject]]).map(v => (v \ "value").as[String])
    assertEquals(Seq("open", "inprogress", "done"), enums("status"))
    assertEquals(Seq("low", "high"), enums("risk"))
    assertTrue(defs.exists(d => (d \ "name").as[String] == "storyPoints"))
  }

  @Test def runAndStop(): Unit = {
    running()
    assertEquals(METHOD_NOT_ALLOWED, status(get("/configurations/run")))
    assertEquals(OK, status(get("/configurations/stop")))
    // Stopping also empties the list of resource type runs.
    assertEquals((bus.STOPPED, Nil), (bus.state, bus.resourceTypeRunList))
    assertEquals(METHOD_NOT_ALLOWED, status(get("/configurations/stop")))
    assertEquals(OK, status(get("/configurations/run")))
    assertEquals(bus.RUNNING, bus.state)
    // One run for each of main's two refs.
    assertEquals(2, bus.resourceTypeRunList.size)
  }

  @Test def monitoringAndCleanQueue(): Unit = {
    running()
    // the idle configuration's queue: listed for its endpoint, but no receiver takes from it
    val q = "bus:polarionws:wi1:ProjectA:task:in"
    bus.rabbitAdmin.declareQueue(new Queue(q))
    new RabbitTemplate(bus.rabbitConnFactory).convertAndSend(q, "waiting")
    // The Try gives an empty list whenever the answer lacks these fields, so polling goes on.
    def incoming = scala.util.Try((contentAsJson(get("/monitoring")) \ "monConfigs").as[Seq[JsObject]].filter(c => (c \ "id").as[String] == idleId)
      .flatMap(c => (c \ "monEndpoints").as[Seq[JsObject]]).flatMap(e => (e \ "monChannels").as[Seq[JsObject]]).map(ch => (ch \ "incomingNumber").as[Int])).getOrElse(Nil)
    try {
      assertTrue("one message counted", eventually(15)(incoming.contains(1)))
      assertEquals(JsString(s"Queue: $q is cleaned"), contentAsJson(call(signedIn(PUT, s"/monitoring/cleanQueue/$q"))))
      // After cleaning, every counted channel shows zero.
      assertTrue(eventually(15)(incoming.nonEmpty && incoming.forall(_ == 0)))
      // An unknown queue is reported in the answer body.
      assertEquals(JsString("Queue: busNone not found"), contentAsJson(call(signedIn(PUT, "/monitoring/cleanQueue/busNone"))))
      assertEquals(bus.RUNNING, bus.state)
    } finally bus.rabbitAdmin.deleteQueue(q)
  }

  /**
   * Removes every queue named bus* on the broker: other test runs on it lose theirs.
   */
  @Test def removeQueues(): Unit = {
    running()
    val mine = "bus:polarionws:wp1:ProjectA:task:in"
    assertTrue(bus.getRabbitElements("queues").contains(mine))
    assertEquals("All queues were removed.", contentAsString(get("/configurations/removeQs")))
    assertEquals(bus.RUNNING, bus.state)
    assertTrue(eventually(10)(bus.getRabbitElements("queues").contains(mine))) // declared again on start
    // The monitoring route removes the queues while the bus keeps running, and this time they stay
    // gone.
    assertEquals("All queues were removed.", contentAsString(call(signedIn(PUT, "/monitoring/removeAllQueues"))))
    assertTrue(eventually(10)(!bus.getRabbitElements("queues").contains(mine)))
    // Stopping and running again declares the queues anew for later tests.
    status(get("/configurations/stop"))
    status(get("/configurations/run"))
  }

  @Test def resync(): Unit = {
    running()
    def resync(profile: String) = send(PUT, s"/configurations/$mainId/resync", Json.obj("normResourceTypeName" -> profile))
    // An unknown profile name gives INTERNAL_SERVER_ERROR.
    assertEquals(INTERNAL_SERVER_ERROR, status(resync("nope")))
    assertEquals(OK, status(resync("normTask")))
    // observing is off, so only the resync carries PA-1 over
    assertTrue(eventually(40)((polarionState(8302) \ "workItems").as[Seq[JsObject]].exists(w => (w \ "title").as[String] == "First task")))
    status(get("/configurations/stop"))
    // A resync on a stopped bus answers "disconnected".
    assertEquals("disconnected", contentAsString(resync("normTask")))
    running()
  }

  @Test def resourceTypes(): Unit = {
    val rt = Json.obj("url" -> "http://localhost:8309", "projectName" -> "P", "name" -> "bug", "propertyDefs" -> Json.arr(Json.obj("name" -> "title")))
    def update(body: JsValue) = send(PUT, "/resourceTypes/update", body)
    // The first update creates the type and answers with its id.
    val id = (contentAsJson(update(Json.arr(rt))).apply(0) \ "id").as[String]
    // Two entries for the same url, project and name both map to that id; afterwards it holds the
    // label Bug and still its title property.
    val again = contentAsJson(update(Json.arr(rt + ("label" -> JsString("Bug")), rt + ("propertyDefs" -> Json.arr()))))
    assertEquals(Seq(id, id), again.as[Seq[JsObject]].map(t => (t \ "id").as[String]))
    val stored = ResourceTypesStorage.findAll.filter(_.url == "http://localhost:8309")
    assertEquals(Seq(("Bug", Seq("title"))), stored.map(t => (t.label, t.propertyDefs.map(_.name))))
    // An entry without a name gives BAD_REQUEST.
    assertEquals(BAD_REQUEST, status(update(Json.arr(rt - "name"))))
  }

  @Test def log(): Unit = {
    play.api.Logger.info("log route marker")
    assertTrue(eventually(10)(contentAsString(get("/log")).contains("log route marker"))) // written asynchronously
    // The log is refused without a session.
    assertEquals(UNAUTHORIZED, status(call(FakeRequest(GET, "/log"))))
  }

  @Test def ui(): Unit = {
    val root = call(FakeRequest(GET, "/"))
    // The root redirects to /ui.
    assertEquals((SEE_OTHER, Some("/ui")), (status(root), redirectLocation(root)))
    val page = call(FakeRequest(GET, "/ui"))
    assertEquals((OK, Some("text/html")), (status(page), contentType(page)))
    assertTrue(contentAsString(page).contains("/configurations"))
    assertEquals(OK, status(call(FakeRequest(GET, "/assets/ui.html"))))
  }
}

object WebApiTest {
  val unknown = "000000000000000000000000"
  /**
   * Set by start for the tests.
   */
  var mainId, idleId = ""

  @BeforeClass def start(): Unit = {
    startApp()
    val (p1, p2) = polarionPair("wp", 8301, withItems = true)
    val props = Seq("uri", "projectName", "type", "title")
    val idle = endpoint("polarionws", "wi1", "ProjectA", "http://localhost:8304")
    // doStart false keeps the refs from observing, so in the resync test only the resync carries
    // items over.
    def quiet(r: JsObject) = r + ("doStart" -> JsBoolean(false))
    // Stored inactive and never run, so its queue has no receiver in the monitoring test.
    idleId = (contentAsJson(send(POST, "/configurations", configuration("idle", Seq(idle), Seq(ref(idle, "task", props, main = true)), props) + ("active" -> JsBoolean(false)))) \ "id").as[String]
    mainId = createAndRun(configuration("main", Seq(p1, p2), Seq(quiet(ref(p1, "task", props, main = true)), quiet(ref(p2, "task", props, main = false))), props),
      Seq(p1 -> "task", p2 -> "task"))
  }

  @AfterClass def stop(): Unit = stopApp()
}
