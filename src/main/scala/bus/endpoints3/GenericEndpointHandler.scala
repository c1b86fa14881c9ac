/*
 * Links the bus to one endpoint through an EndpointAPI, in both directions. observeResourceType
 * polls the endpoint for resources changed since the observer's stored lastRead, may add known
 * out-of-scope resources, sends them outbound and then moves lastRead forward. receiveMessage
 * writes the resources of an incoming RESOLVE message to the endpoint and replies with a FEEDBACK
 * message on the same outbound channel. Both run inside withLock, which holds a one-permit
 * semaphore, so a poll and a write on this handler never run at the same time. resolveConflicts
 * decides which incoming properties may overwrite values that changed on the endpoint.
 */
package bus.endpoints3

import java.util.concurrent.Semaphore

import bus.api.{EndpointAPI, AccessException}
import bus.json.ResMessageJsonParser
import bus.messaging.SpringSender
import bus.models._
import bus.run.{ResourceTypeR, EndpointRun, Bus}
import bus.storage.{EndResourcesStorage, EndpointObserversStorage}
import play.api.Logger
import bus.models.ResourceProcessingState._

class GenericEndpointHandler(bus: Bus, endpoint: Endpoint, api: EndpointAPI) extends EndpointRun(bus, endpoint) {

  /**
   * With a single permit, at most one withLock action runs at a time for this handler.
   */
  val updateLock = new Semaphore(1)

  override def observeResourceType(resourceTypeRun: ResourceTypeR, allResources: Boolean): ResMessage = withLock("observeResourceType") {
    try {
      val observer = EndpointObserversStorage.findByNameOrCreate(resourceTypeRun.resourceTypeUri)
      // A start time of 0 forces a full reread; otherwise only changes after the last recorded
      // read are fetched.
      val fromTime = if (allResources) 0 else observer.lastRead
      val ts = System.currentTimeMillis()
      val changedResourcesInQuery = api.queryResources(resourceTypeRun, resourceTypeRun.resourceTypeRef.outQuery, fromTime)
      val queryInIdentifiers = changedResourcesInQuery.map(r => r.identifier)
      val ts1 = System.currentTimeMillis()
      val changedResourcesOutOfScope =
        // When scopeQuery is set, a second query is run with an empty query string and the
        // in-query results keyed by identifier. Hits that the first query did not return, and that
        // EndResourcesStorage knows without dontSync, are flagged outOfScope.
        if (resourceTypeRun.resourceTypeRef.scopeQuery) {
          api.queryResources(resourceTypeRun, "", fromTime, changedResourcesInQuery.map(r => r.identifier -> r).toMap)
              .filter(r => !queryInIdentifiers.contains(r.identifier) && queryOutOfScopeIdentifiersFilter(resourceTypeRun, r.identifier))
              .map(r => r.copy(outOfScope = true))
        } else {
          Nil
        }
      val resMessage = ResMessage(resourceTypeRun, changedResourcesInQuery ++ changedResourcesOutOfScope, ResMessage.ORIGINAL)
      // This throw is caught by the generic handler below, so nothing is sent and lastRead is not
      // advanced.
      if (resMessage.resources.exists(_.updatedAtEndpoint == 0)) throw new Exception("Every resource has to have populated property updatedAtEndpoint")
      if (resMessage.resources.nonEmpty) {
        Logger.info(s"${resourceTypeRun.channelName("out")} Number of work items in the query: ${changedResourcesInQuery.size}, took ${System.currentTimeMillis() - ts} ms")
        Logger.info(s"${resourceTypeRun.channelName("out")} Number of work items outOfScope: ${changedResourcesOutOfScope.size}, took ${System.currentTimeMillis() - ts1} ms")
        sendToTarget(resourceTypeRun.outBoundChannel, resMessage)
        // lastRead becomes the largest updatedAtEndpoint, seeded with fromTime. For example,
        // fromTime 100 with resources at 150 and 120 gives 150.
        val time = resMessage.resources.map(x => x.updatedAtEndpoint).foldLeft(fromTime)(Math.max(_,_))
        EndpointObserversStorage.update(EndpointObserver(id = observer.id, endpointUri = observer.endpointUri, lastRead = time))
      }
      resMessage
    } catch {
      // Both branches return an empty ORIGINAL message and leave lastRead unchanged, so the next
      // poll queries the same window again.
      case ex: AccessException =>
        Logger.warn(ex.getMessage)
        ResMessage(resourceTypeRun, Nil, ResMessage.ORIGINAL)
      case ex: Exception =>
        Logger.error(ex.getMessage)
        Logger.debug("Stack trace:", ex)
        ResMessage(resourceTypeRun, Nil, ResMessage.ORIGINAL)
    }
  }

  override def receiveMessage(resourceTypeRun: ResourceTypeR, correlationId: String, message: String) = withLock("receiveMessage") {
    val resMessage = ResMessageJsonParser.parse(resourceTypeRun, message)
    Logger.info(s"${resourceTypeRun.channelName("in")} received ${resMessage.syncPhase}")
    val backResources =
      // Only RESOLVE writes anything. Any other phase returns every resource as FAILED.
      if (ResMessage.RESOLVE == resMessage.syncPhase) {
        val resourcesWithCurrent = resMessage.resources.map(resource => {
          try {
            // Each resource gets its own transaction, so one failure rolls back only that
            // resource. It is then reported as FAILED with no current copy.
            api.txStart
            //update or create the resource on endpoint
            val result = if (resource.identifier == null) {
              (api.writeResource(resource, None).copy(processingState = WORK_ITEM_CREATED), None)
            } else {
              // Existing resources are checked against the endpoint's current copy, and
              // conflicting properties are dropped before the write. The Some(current) wraps an
              // Option, which is flattened later.
              val current = getCurrentEndpointResource(resourceTypeRun, resource.identifier)
              (api.writeResource(resolveConflicts(resource, current), current), Some(current))
            }
            api.txCommit
            result
          } catch {
            case ex: Exception =>
              api.txRollback
              Logger.error(s"Failed to write resource to endpoint. ${resourceTypeRun.channelName("in")}, error:${ex.getMessage}", ex)
              (resource.copy(endPointState = Resource.FAILED), None)
          }
        })
        // Maps normResourceId to the endpoint identifier. Entries from this message's writes come
        // after ++, so they replace normToEndList entries with the same key.
        val normToEndMap = resMessage.normToEndList.map(x => (x.normResourceId, x.identifier)).toMap ++ resourcesWithCurrent.map(rc => (rc._1.normResourceId,rc._1.identifier)).toMap
        // Only READY resources get the follow-up write. This uses a separate transaction, so if it
        // fails the first write stays committed and only the state turns FAILED.
        resourcesWithCurrent.map(rc => try {     //do additional writes of incoming resource after its creation on endpoint or update, in a separate transaction
          rc._1.endPointState match {
            case Resource.READY =>
              api.txStart
              val resourceUpdated = api.writeAfterResourceCreationOrUpdate(rc._1, rc._2.flatten, normToEndMap)
              api.txCommit
              resourceUpdated
            case _ => rc._1
          }
        } catch {
          case ex: Exception =>
            api.txRollback
            Logger.error(s"Failed to update resource on endpoint. ${resourceTypeRun.channelName("in")}, error:${ex.getMessage}", ex)
            rc._1.copy(endPointState = Resource.FAILED)
        })
      } else {
        resMessage.resources.map(resource => {
          resource.copy(endPointState = Resource.FAILED)
        })
      }
    val backMessage = ResMessage(
      resourceTypeRun,
      backResources,
      ResMessage.FEEDBACK
    )
    sendToTarget(resourceTypeRun.outBoundChannel, backMessage)
  }

  override def checkEndpointConnection(): Boolean =
    api.checkEndpointConnection()

  override def checkProject(projectName: String): Boolean =
    api.checkProject(projectName)

  override def resourceTypeHeaders: Seq[ResourceType] = {
    api.resourceTypeHeaders
  }

  override def resourceTypeDetail(resourceTypeName: String): Seq[PropertyDef] = {
    api.resourceTypeDetail(resourceTypeName)
  }

  /**
   * The fast path uses tryAcquire and logs at trace level. Otherwise the call logs that it is
   * waiting, logs an error if more than one thread is queued, and blocks. The semaphore is not
   * reentrant, so a nested withLock on the same thread would block forever.
   */
  def withLock[T](actionName: String)(action: => T): T = {
    if (!updateLock.tryAcquire()) {
      Logger.info(s"${endpoint.endpointId} - $actionName is waiting for lock.")
      if (updateLock.getQueueLength > 1) {
        Logger.error(s"${endpoint.endpointId} has ${updateLock.getQueueLength()} threads waiting for the lock, expect only one thread.")
      }
      updateLock.acquire()
      Logger.info(s"${endpoint.endpointId} - $actionName acquired lock.")
    } else {
      Logger.trace(s"${endpoint.endpointId} - $actionName immediately acquired lock.")
    }
    try {
      action
    } finally {
      // Releasing in finally frees the lock even when the action throws.
      updateLock.release()
    }
  }

  def getCurrentEndpointResource(resourceTypeRun: ResourceTypeR, identifier: String): Option[Resource] = {
    // The endpoint's current copy is the baseline that resolveConflicts compares incoming values
    // against.
    api.loadResource(resourceTypeRun, identifier, "IN")
  }

  def resolveConflicts(r: Resource, currentResource: Option[Resource]): Resource = {

    def dontTestConflict(propName: String) = {
      r.resourceTypeRun.inPropertyDefs.find(p => p.name == propName) match {
        // COMMENTS-type properties and projectName always pass. A name missing from inPropertyDefs
        // throws, which marks the whole resource FAILED in receiveMessage.
        case Some(propDef: PropertyDef) => propDef.dataType == PropType.COMMENTS || propName == "projectName"
        case None => throw new Exception(s"GenericEndpoint#resolveConflicts: The property $propName not found.")
      }
    }

    // conflict situation is when
    // 1. property can flow in both directions (inbound and outbound)
    // and 2. original has inbound and
    // 3. is changed both on opposite and local endpoint
    def canWrite(propName: String, incomingValue: Any) = {
      val propRef = r.resourceTypeRun.propertyRef(propName)
      val origPropRef = r.changeOrigResourceTypeRun.propertyRefByNorm(propRef.normPropertyName)

      // Suppose the previous value is "A", the current one is "B" and the incoming one is "C".
      // Then current differs from incoming and previous differs from current, so this is a
      // conflict. The write wins only if the origin's priority is higher, for example 2 against 1.
      // With a current value of "A" the write is allowed, and with "C" it is skipped as no change.
      if (propRef.outBound && origPropRef.inBound) {
        r.previous.get(propName) match {
          case None =>
            true
          case Some(previousValue) =>
            currentResource.flatMap(_.properties.get(propName)) match {
              case None =>
                true
              case Some(currentValue) =>
                if (eqExtended(currentValue, incomingValue)) {
                  false //no change
                } else if (eqExtended(previousValue, currentValue)) {
                  true
                } else {
                  val sourcePriority = origPropRef.priority //can't overwrite value with higher priority
                  val endPriority = propRef.priority
                  val overwrite = sourcePriority > endPriority
                  Logger.warn(s"${r.resourceTypeRun.channelName("in")} Conflict detected on field \'$propName\': ${if (overwrite) "Field will be overwritten" else "Update will be ignored"} (Update has ${if (overwrite) "higher" else "lower"} priority).")
                  overwrite
                }
            }
        }
      } else {
        true
      }
    }

    // Filtered-out properties are absent from the copy, so writeResource leaves them as they are
    // on the endpoint.
    val checkedProperties = r.properties.filter(p => {
      val (propName, value) = p
      dontTestConflict(propName) || canWrite(propName, value)
    })
    r.copy(properties = checkedProperties)
  }

  def eqExtended(v1: Any, v2: Any): Boolean = {
    v1 match {
      // Sequences compare as sets, ignoring order and duplicates: Seq(1,2,2) equals Seq(2,1). A
      // Seq never equals a non-Seq value.
      case v1seq: Seq[Any] => v2 match {
        case v2seq: Seq[Any] =>
          v1seq.toSet == v2seq.toSet
        case _ => false
      }
      // null equals only null. The check on v2 keeps a non-null v1 from matching a null v2.
      case null => v2 == null
      case _ => v2 != null && v1 == v2
    }
  }

  def queryOutOfScopeIdentifiersFilter(resourceTypeR: ResourceTypeR, identifier: String): Boolean = {
    // true only for resources already known at this endpoint that are not excluded from sync
    EndResourcesStorage.findByKeys(resourceTypeR.endpointId, resourceTypeR.projectName, identifier) match {
      // Identifiers this endpoint has never stored are excluded.
      case None => false
      case Some(endResource) => !endResource.dontSync
    }
  }

  def sendToTarget(channel: String, resMessage: ResMessage) = {
    // A new SpringSender is built for each call, carrying the message serialized as JSON.
    val sender = new SpringSender(bus, channel, null, resMessage.toJson())
    sender.send()
  }

}
