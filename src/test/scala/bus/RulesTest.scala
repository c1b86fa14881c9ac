/*
 * Unit tests over an in-memory Bus set up once in the companion object: two Polarion endpoints
 * with a "task" type each, and two ResourceTypeRuns whose priorities and outBound flags differ per
 * property. Each test checks one rule against that fixture: PropertyRef enum mapping, resource
 * identifiers, resource type URIs, the ResMessage JSON round trip, channel names, and conflict
 * resolution and equality in the endpoints2 and endpoints3 generations. The companion object fills
 * testBus when it is first touched, and the identifier test adds a "bug" type to that shared
 * registry.
 */
package bus

import bus.endpoints2.PolarionAdapter
import bus.endpoints3.GenericEndpointHandler
import bus.json.ResMessageJsonParser
import bus.messaging.ChannelName
import bus.models._
import bus.run._
import org.junit.Assert._
import org.junit.Test

/**
 * The rules the models, the wire format, the channel names and the conflict checks carry; no
 * broker or database is contacted.
 */
class RulesTest {
  import RulesTest._

  /**
   * toNormFce maps an end value to the first entry of the matching normList ("reopened" gives
   * "open", "resolved" gives "done"). toEndFce maps a norm value to the first entry of the
   * matching endList ("closed" gives "resolved"). A null stays null.
   */
  @Test def propertyRefMapsValuesThroughEnumPairs(): Unit = {
    val ref = PropertyRef("status", "state", "", "", enumPairs = Seq(
      EnumPair(List("open"), List("new", "reopened")), EnumPair(List("done", "closed"), List("resolved"))))
    assertEquals("open", ref.toNormFce("reopened"))
    assertEquals("done", ref.toNormFce("resolved"))
    assertEquals("new", ref.toEndFce("open"))
    assertEquals("resolved", ref.toEndFce("closed"))
    assertNull(ref.toNormFce(null))
    // Neither direction has a fallback, so a value found in no pair throws MatchError.
    for (f <- Seq[Any => Any](ref.toNormFce, ref.toEndFce))
      try { f("unknown"); fail("an unmatched value must raise MatchError") } catch { case _: MatchError => }
    // "new" appears only in an endList, so the end direction finds no normList containing it.
    try { ref.toEndFce("new"); fail("end values are no normalized values") } catch { case _: MatchError => }
    // With no enum pairs, values of any type pass through unchanged.
    val plain = PropertyRef("points", "points", "", "")
    assertEquals(BigDecimal(2), plain.toNormFce(BigDecimal(2)))
    assertEquals(List("a"), plain.toEndFce(List("a")))
  }

  @Test def resourceIdentifierIsTheIdentifierPropertyValue(): Unit = {
    // Here "key" is the identifier and "uri" is not, so the identifier is read from "key". On the
    // task type "uri" is the identifier, and a missing value gives null.
    testBus.addResourceType(ResourceType.atEndpoint(ep1, "bug", Seq(PropertyDef("uri"), PropertyDef("key", identifier = true))))
    val bug = new ResourceTypeR(adapter1, ResourceTypeRef(ep1.endpointUri, "bug"))
    assertEquals("K-7", Resource(bug, properties = Map("uri" -> "u", "key" -> "K-7")).identifier)
    assertEquals("X-1", Resource(run1, properties = Map("uri" -> "X-1", "title" -> "T")).identifier)
    assertNull(Resource(run1, properties = Map("title" -> "T")).identifier)
  }

  @Test def endpointRtUriAndUsedResourceTypeUris(): Unit = {
    // The endpoint URI and the type name are joined with a colon. run2 sits at endpoint id rules2,
    // so its uri differs.
    assertEquals("polarionws:rules1:P:task", ResourceTypeRef(ep1.endpointUri, "task").endpointRtUri)
    assertEquals(run1.uri, ResourceTypeRef(ep1.endpointUri, "task").endpointRtUri)
    assertNotEquals(run1.uri, run2.uri)

    // Every configuration lists ep1, ep2 and ep3 but not the "gone" endpoint.
    def config(refs: ResourceTypeRef*) = Configuration(None, "c", true, Seq(ep1, ep2, ep3), Seq(SyncProfile("p", Nil, refs)))
    val used = Configuration.usedResourceTypeUris(Seq(
      config(ResourceTypeRef(ep1.endpointUri, "task"), ResourceTypeRef(ep2.endpointUri, "task"), ResourceTypeRef("polarionws:gone:P", "task")),
      config(ResourceTypeRef(ep1.endpointUri, "task"), ResourceTypeRef(ep1.endpointUri, "bug"))))
    // ep3 shares ep1's url and differs only in project, so its stored types must be told apart by
    // project. None of them is expected in the filtered result.
    val stored = for (e <- Seq(ep1, ep2, ep3); n <- Seq("task", "bug")) yield ResourceType.atEndpoint(e, n)
    // as BusApp.usedResourceTypes and ConfigurationsController.index filter the stored types
    assertEquals(Seq(ep1.url -> "task", ep1.url -> "bug", ep2.url -> "task"),
      stored.filter(used contains _.resourceTypeUri).map(t => t.url -> t.name))
    // ep1 task appears in both configurations but counts once. The ref to the "gone" endpoint,
    // which no configuration lists, is not counted, which leaves ep1 task, ep1 bug and ep2 task.
    assertEquals(3, used.size)
  }

  @Test def resMessageJsonRoundTrip(): Unit = {
    val link = Link("nl1", "n2", "parent", "X-2", trState = false)
    val comment = Comment("t", "text", "text/plain", "c1")
    val attachment = Attachment("a1", "f.txt", "F", "text/plain", "SGVsbG8K", null, "na1")
    // 1700000000000 is above Int's range, while "due" -> 5L in previous is small. Both must come
    // back as Long.
    val props = Map("uri" -> "X-1", "title" -> "T", "desc" -> null, "points" -> BigDecimal("2.5"), "due" -> 1700000000000L,
      "tags" -> List("a", "b"), "links" -> List(link), "comments" -> List(comment), "attachments" -> List(attachment))
    val msg = ResMessage(run2, Seq(Resource(run2, "n1", props, run1, outOfScope = true, Map("title" -> "T0", "due" -> 5L, "points" -> BigDecimal(1)),
      "http://h/X-1", Seq("http://h1/Y-1"), 99L, Resource.FAILED, ResourceProcessingState.WORK_ITEM_CREATED)),
      ResMessage.RESOLVE, Seq(NormToEnd("n2", "X-2")))
    val back = ResMessageJsonParser.parse(run2, msg.toJson())
    assertEquals(msg, back) // runs compare by identity: the origin run is looked up by its uri
    val r = back.resources.head
    // numbers compare equal across types, so the types are checked one by one
    assertEquals(classOf[java.lang.Long], r.properties("due").getClass)
    assertEquals(classOf[java.lang.Long], r.previous("due").getClass)
    assertTrue(r.properties("points").isInstanceOf[BigDecimal] && r.previous("points").isInstanceOf[BigDecimal])
  }

  @Test def channelNames(): Unit = {
    // as MonitoringController names the queues it counts
    def mon(e: Endpoint, rt: String, dir: String) = new ChannelName { val endpoint = e; val resourceTypeName = rt }.channelName(dir)
    // mon names a channel from the endpoint, the type name and the direction, in the same way the
    // runs name their in and out channels.
    assertEquals(mon(ep1, "task", "in"), run1.inBoundChannel)
    assertEquals(mon(ep1, "task", "out"), run1.outBoundChannel)
    // The receiver listens on the "in" channel and the normReceiver on the "out" channel.
    assertEquals(run1.channelName("in"), run1.receiver.container.getQueueNames.head)
    assertEquals(run1.channelName("out"), run1.normReceiver.container.getQueueNames.head)
    val all = Seq(run1.inBoundChannel, run1.outBoundChannel, run2.inBoundChannel, run2.outBoundChannel,
      mon(ep1, "bug", "in"), mon(ep3, "task", "in"))
    assertTrue(all.forall(_.startsWith("bus")))
    // ep3 differs from ep1 only in project, so the names stay distinct only if the project is part
    // of them.
    assertEquals(all.size, all.distinct.size)
  }

  @Test def resolveConflicts(): Unit = {
    val c = List(Comment("t", "same"))
    val previous = Map("title" -> "T0", "status" -> "open", "desc" -> "d0", "tags" -> List("x"), "comments" -> c, "owner" -> "o0")
    val current = Resource(run2, properties = Map("uri" -> "X-1", "projectName" -> "P", "title" -> "T1", "status" -> "done",
      "desc" -> "d0", "tags" -> List("b", "a"), "comments" -> c, "owner" -> "o1", "points" -> BigDecimal(3), "due" -> 5L))
    val incoming = Map("uri" -> "X-1", "projectName" -> "P", "title" -> "T2", "status" -> "closed", "desc" -> "d1",
      "tags" -> List("a", "b", "a"), "comments" -> c, "owner" -> "o2", "points" -> BigDecimal(4), "due" -> 5L)
    // incoming comes from run1, so run1's priorities count as the origin's and run2's as the
    // target's.
    val r = Resource(run2, "n1", incoming, run1, previous = previous)
    // title: both changed, origin priority higher; status: both changed, equal priority; desc: only
    // the origin changed; tags: equal as sets; owner: not read from this endpoint
    val kept = Seq("uri", "projectName", "title", "desc", "comments", "owner")
    assertEquals(incoming.filterKeys(kept.contains), adapter2.resolveConflicts(r, current).properties)
    // without previous values endpoints2 lets the priority decide, endpoints3 writes
    assertEquals(incoming.filterKeys((kept ++ Seq("points", "due")).contains), handler2.resolveConflicts(r, Some(current)).properties)
    // "nope" is mapped by no PropertyRef of run2, and both generations must name it in their
    // error.
    val unknown = r.copy(properties = incoming + ("nope" -> "x"))
    for (f <- Seq[Resource => Any](adapter2.resolveConflicts(_, current), handler2.resolveConflicts(_, Some(current))))
      try { f(unknown); fail("an unknown property must throw") } catch { case e: Exception => assertTrue(e.getMessage.contains("nope")) }
  }

  /**
   * Lists compare as sets, so [1,2,2] equals [2,1]. A list never equals a non-list, null equals
   * only null, and other values compare with ==.
   */
  @Test def eqExtended(): Unit = for (eq <- Seq[(Any, Any) => Boolean](adapter2.eqExtended, handler2.eqExtended)) {
    assertTrue(eq(List(1, 2, 2), List(2, 1)))
    assertFalse(eq(List("a"), List("a", "b")))
    assertFalse(eq(List("a"), null))
    assertFalse(eq(List("a"), "a"))
    assertTrue(eq(null, null))
    assertFalse(eq(null, "a"))
    assertFalse(eq("a", null))
    assertTrue(eq(BigDecimal(3), BigDecimal(3)))
    assertFalse(eq("a", "b"))
  }
}

object RulesTest {
  /**
   * The shared registry that the adapters, handler and runs below are created against.
   */
  object testBus extends Bus with ResourceTypeMap with ResourceTypeRunMap

  val ep1 = Endpoint("polarionws", "rules1", projectName = "P", url = "http://localhost:8291", username = "u", password = "p")
  val ep2 = ep1.copy(endpointId = "rules2", url = "http://localhost:8292")
  /**
   * Same endpoint id and url as ep1, only another project.
   */
  val ep3 = ep1.copy(projectName = "Q")
  val names = Seq("uri", "projectName", "title", "status", "desc", "points", "due", "tags", "links", "comments", "attachments", "owner")
  val types = Map("desc" -> PropType.TEXT, "points" -> PropType.NUMBER, "due" -> PropType.TIME, "tags" -> PropType.ARRAY_OF_STRINGS,
    "links" -> PropType.LINKS, "comments" -> PropType.COMMENTS, "attachments" -> PropType.ATTACHMENTS)
  for (e <- Seq(ep1, ep2))
    // Only ep1 and ep2 get a task type. "uri" is its identifier, and properties missing from types
    // default to STRING.
    testBus.addResourceType(ResourceType.atEndpoint(e, "task", names.map(n => PropertyDef(n, types.getOrElse(n, PropType.STRING), identifier = n == "uri"))))

  /**
   * Registers a task run at the adapter's endpoint that maps each name to the same name, with the
   * given priority and outBound flag per property.
   */
  def run(adapter: EndpointRun, priority: String => Int, outBound: String => Boolean) = testBus.addResourceTypeRun(new ResourceTypeRun(adapter,
    ResourceTypeRef(adapter.endpoint.endpointUri, "task", propertyRefs = names.map(n => PropertyRef(n, n, "", "", outBound = outBound(n), priority = priority(n))))))

  val adapter1 = new PolarionAdapter(testBus, ep1)
  val adapter2 = new PolarionAdapter(testBus, ep2)
  val handler2 = new GenericEndpointHandler(testBus, ep2, null)
  // origin of changes: title has the higher priority, status the same, the rest a lower one
  val run1 = run(adapter1, Map("title" -> 2, "status" -> 1).getOrElse(_, 0), _ => true)
  /**
   * Every property has priority 1, and every property except "owner" is outBound.
   */
  val run2 = run(adapter2, _ => 1, _ != "owner")
}
