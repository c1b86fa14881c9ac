/*
 * Synchronizes resources between an external work-item tracker and the bus, with concrete
 * endpoints supplying the query, write, read and transaction hooks. observeResourceType polls
 * changes since the stored observer timestamp, adds relevant changed resources outside the query
 * scope and sends them outbound. It then advances the timestamp. receiveMessage applies RESOLVE
 * messages in two transactional passes: first field writes, then attachments, comments, links and
 * a second phase. It answers with a FEEDBACK message. Both entry points run through withLock, so
 * on one instance they never overlap.
 */
package bus.endpoints2

import java.util.concurrent.Semaphore

import bus.messaging.SpringSender
import bus.json.ResMessageJsonParser
import bus.models._
import bus.run.{Bus, EndpointRun, ResourceTypeR}
import bus.storage._
import play.api.Logger

class LoginException(msg: String) extends RuntimeException(msg)
/**
 * observeResourceType catches this separately, logging only a warning and returning an empty
 * message instead of logging an error.
 */
class AccessException(msg: String) extends RuntimeException(msg)

abstract class GenericEndpoint(bus: Bus, endpoint: Endpoint)
  extends EndpointRun(bus, endpoint)
  with CommentSupport
  with LinkSupport
  with AttachmentSupport{

  //Identifies type of work item returned by work item tracker
  type TrackerWI

  /**
   * Single permit shared by every withLock call, so observeResourceType and receiveMessage on the
   * same instance exclude each other.
   */
  val updateLock = new Semaphore(1)

  /**
   * The filter is applied per identifier and accepts everything by default; observeResourceType
   * passes its fromTime timestamp as incrementFrom.
   */
  def query(resourceTypeR:ResourceTypeR, query:String="",incrementFrom: Long=0, filter: (String => Boolean) = { identifier : String => true}):List[Resource]
  /**
   * Called with current=None for new resources and Some(current) after conflict resolution; the
   * returned endPointState decides whether receiveMessage runs the second pass.
   */
  def writeResourceToEndpoint(update: Resource, current: Option[Resource], updateRichText:Boolean=false): Resource
  def getCurrentEndpointResourceInternal(resourceTypeRun:ResourceTypeR, identifier: String):Resource

  def readOwnHyperlink(resourceTypeRun:ResourceTypeR, wi: TrackerWI):String
  def writeOtherHyperlinks(resource:Resource, wi: TrackerWI)

  /**
   * receiveMessage brackets each resource in each pass with txStart, then txCommit on success or
   * txRollback on any exception.
   */
  def txStart(): Unit

  def txCommit(): Unit

  def txRollback(): Unit

  def checkEndpointConnection:Boolean

  def checkProject(projectName: String): Boolean

  def resourceTypeHeaders:Seq[ResourceType]
  def resourceTypeDetail(resourceTypeName:String):Seq[PropertyDef]

  /**
   * Decides whether a changed resource that lies outside of the query scope is relevant.
   * It is relevant when the resource is known on the normalized side and is not marked dontSync.
   */
  def queryOutOfScopeIdentifiersFilter(resourceTypeR:ResourceTypeR, identifier : String): Boolean = {
    EndResourcesStorage.findByKeys(resourceTypeR.endpointId, resourceTypeR.projectName, identifier) match {
      // Known resources are relevant unless flagged dontSync.
      case Some(endResource) => !endResource.dontSync
      case None => false //unknown on the normalized side
    }
  }

  override def observeResourceType(resourceTypeRun:ResourceTypeR, allResources:Boolean=false): ResMessage = withLock("observeResourceType") {
    try {
      val observer = EndpointObserversStorage.findByNameOrCreate(resourceTypeRun.resourceTypeUri)
      // allResources=true reads from 0, i.e. every resource regardless of the last read.
      val fromTime = allResources match {
        case true => 0l
        case _ => observer.lastRead
      }

      //query for all changes
      var ts = System.currentTimeMillis()
      val changedResourcesInQuery = query(resourceTypeRun,resourceTypeRun.resourceTypeRef.outQuery,fromTime).map(normalizeAttachmentUrls(_))
      ts = System.currentTimeMillis() - ts

      //get out of scope resources that has changed
      var ts1 = System.currentTimeMillis()
      val changedResourcesOutOfScope = loadResourcesOutOfQuery(resourceTypeRun,changedResourcesInQuery,fromTime).map(normalizeAttachmentUrls(_))
      ts1 = System.currentTimeMillis() - ts1

      //create message
      val resMessage = ResMessage(
        resourceTypeR = resourceTypeRun,
        resources = changedResourcesInQuery ++ changedResourcesOutOfScope,
        syncPhase = ResMessage.ORIGINAL)

      // The exception is caught below, so the whole batch is dropped and the observer timestamp is
      // not advanced; the same changes are queried again next time.
      if (resMessage.resources.exists(_.updatedAtEndpoint == 0)) {
        throw new Exception("Every resource has to have populated property updatedAtEndpoint")
      }

      // With no changes nothing is sent and the timestamp stays as it was.
      if (resMessage.resources.nonEmpty) {
        Logger.info(s"${resourceTypeRun.channelName("out")} Number of work items in the query: ${changedResourcesInQuery.size}, took $ts ms")
        Logger.info(s"${resourceTypeRun.channelName("out")} Number of work items outOfScope: ${changedResourcesOutOfScope.size}, took $ts1 ms")

        sendToTarget(resourceTypeRun.outBoundChannel, resMessage)
        // New watermark is the largest updatedAtEndpoint, never below fromTime; fromTime 1000 with
        // resources at 1200 and 1500 gives 1500, out-of-scope resources included.
        val time = resMessage.resources.map(_.updatedAtEndpoint).foldLeft(fromTime)(math.max(_, _))
        EndpointObserversStorage.update(EndpointObserver(observer.id, observer.endpointUri, time))
      }

      resMessage
    } catch {
      // On failure the observer timestamp is left unchanged and an empty ORIGINAL message is
      // returned, nothing is sent.
      case e: AccessException =>
        Logger.warn(e.getMessage)
        ResMessage(resourceTypeRun,List[Resource](),ResMessage.ORIGINAL)
      case e: Exception => {
        Logger.error(s"Error while observing resource [endpointLabel=${resourceTypeRun.endpoint.endpointLabel}" +
          s", uri=${resourceTypeRun.uri}]. Reason: ${e.getMessage}")
        ResMessage(resourceTypeRun,List[Resource](),ResMessage.ORIGINAL)
      }
    }
  }

  /**
   * Only for scopeQuery types: queries all changes since fromTime with an empty query string. It
   * keeps identifiers not already in the scoped result that queryOutOfScopeIdentifiersFilter
   * accepts, and flags them outOfScope. Example: in-query ids A,B and changed ids A,C,D with only
   * C known and syncable give just C.
   */
  def loadResourcesOutOfQuery(resourceTypeRun:ResourceTypeR, changedResourcesInQuery: List[Resource],fromTime:Long): List[Resource] = {
    if(resourceTypeRun.resourceTypeRef.scopeQuery) {
      val changedIdentifiersInQuery = changedResourcesInQuery.map(_.identifier)
      query(resourceTypeRun, "", fromTime, filter = {
        case identifier if changedIdentifiersInQuery.contains(identifier) => false
        case identifier => this.queryOutOfScopeIdentifiersFilter(resourceTypeRun, identifier)
      }).map(_.copy(outOfScope = true))
    } else {
      List[Resource]()
    }
  }

  /**
   * Locks access to the method per endpoint.
   * Concurrent threads are waiting till the lock is released.
   */
  def withLock[T](actionName:String)(action:  => T): T =  {
    // Fast path: a free permit is taken without waiting.
    if (updateLock.tryAcquire()) {
      Logger.trace(s"${endpoint.endpointId} - ${actionName} immediately acquired lock.")
    } else {
      Logger.info(s"${endpoint.endpointId} - ${actionName} is waiting for lock.")
      // More than one queued thread is logged as an error because at most one waiter is expected;
      // the call still blocks.
      if( updateLock.getQueueLength > 1) {
        Logger.error(s"${endpoint.endpointId} has ${updateLock.getQueueLength} threads waiting for the lock, expect only one thread.")
      }
      // The semaphore is not reentrant, so calling withLock again from inside action on the same
      // thread would block forever.
      updateLock.acquire()
      Logger.info(s"${endpoint.endpointId} - ${actionName} acquired lock.")
    }
    try {
      action
    }
    finally {
      // Released in finally so an exception from action does not leave the endpoint locked.
      updateLock.release()
    }
  }

  /**
   * Every received message gets a FEEDBACK reply, whatever the outcome. Only RESOLVE messages are
   * written; any other phase returns all its resources marked FAILED.
   */
  override def receiveMessage(resourceTypeRun: ResourceTypeR, correlationId:String, message:String) : Unit = withLock("receiveMessage") {
    val resMessage = ResMessageJsonParser.parse(resourceTypeRun, message)
    Logger.info(s"${resourceTypeRun.channelName("in")} received ${resMessage.syncPhase}")

    val backResources : Seq[Resource] = resMessage.syncPhase match {
      case ResMessage.RESOLVE =>

        val resourcesWithCurrent : Seq[(Resource, Option[Resource])]= resMessage.resources.map(resource => {
          try {
            txStart()

            val out = resource match {
              // A null identifier means the item does not exist yet: it is created without
              // conflict checks and has no current state.
              case r if r.identifier==null => (
                                writeResourceToEndpoint(r,current=None).copy(
                                processingState = ResourceProcessingState.WORK_ITEM_CREATED),
                                None
                                )
              case r => {
                // Existing items are read fresh so resolveConflicts can drop properties that must
                // not overwrite the endpoint.
                val current : Resource = getCurrentEndpointResource(resourceTypeRun,resource.identifier)
                (
                writeResourceToEndpoint(resolveConflicts(resource,current),Some(current)),
                Some(current)
                )
              }
            }
            txCommit()
            out
          } catch {
            // A failed write rolls back only this resource and marks it FAILED, which makes the
            // second pass skip it.
            case e : Exception => txRollback()
              Logger.error(s"Failed to write resource to endpoint. ${resourceTypeRun.channelName("in")}, error:${e.getMessage}", e)
              (resource.copy(endPointState=Resource.FAILED),None)
          }
        })

        // Maps normalized ids to endpoint identifiers. Entries from this message's writes come
        // last in ++ and win on duplicate keys, so links to items created in the same message can
        // resolve.
        val normToEndMap = resMessage.normToEndList.map(normToEnd => normToEnd.normResourceId -> normToEnd.identifier).toMap++
          resourcesWithCurrent.map(rc => rc._1.normResourceId -> rc._1.identifier).toMap

        resourcesWithCurrent.map(rc => {
          try {
            rc._1 match {
              // Only resources whose first pass left them READY get attachments, comments, links
              // and the second phase; others are returned unchanged.
              case r if r.endPointState == Resource.READY => {
                txStart()
                updateAttachments(rc._1, rc._2)
                updateComments(rc._1,rc._2)
                updateLinks(rc._1,rc._2,normToEndMap)
                val resourceUpdated = updateSecondPhase(rc._1,rc._2)
                txCommit()
                resourceUpdated
              }
              case r => r
            }
          } catch {
            case e : Exception => txRollback()
              Logger.error(s"Failed to update resource on endpoint. ${resourceTypeRun.channelName("in")}, error:${e.getMessage}", e)
              rc._1.copy(endPointState=Resource.FAILED)
          }
        })

      case _ => resMessage.resources.map(r => r.copy(endPointState=Resource.FAILED))
    }
    val backMessage = ResMessage(
      resourceTypeR = resourceTypeRun,
      resources = backResources,
      syncPhase = ResMessage.FEEDBACK
    )
    sendToTarget(resourceTypeRun.outBoundChannel,backMessage)
  }

  /**
   * Hook run last in the second pass, inside its transaction; the default returns the resource
   * unchanged.
   */
  def updateSecondPhase(update: Resource, current : Option[Resource]) : Resource = {
    //we expect that the second phase is implemented if needed
    update
  }

  /**
   * Current state gets the same attachment URL normalization as observed resources, so comparisons
   * in resolveConflicts use one form.
   */
  def getCurrentEndpointResource(resourceTypeRun:ResourceTypeR, identifier: String):Resource = {
    val current = getCurrentEndpointResourceInternal(resourceTypeRun,identifier)
    normalizeAttachmentUrls(current)
  }

  /**
   * Returns the incoming resource with only those properties kept that are exempt from checks or
   * pass canWrite.
   */
  def resolveConflicts(r:Resource, currentResource:Resource):Resource = {
    // COMMENTS-typed properties and projectName, uri and type bypass the check. A property missing
    // from inPropertyDefs throws, which receiveMessage turns into a FAILED resource.
    def dontTestConflict(propName: String) =
      r.resourceTypeRun.inPropertyDefs.find(_.name == propName) match {
        case Some(propDef: PropertyDef) => propDef.dataType match {
          case PropType.COMMENTS => true
          case _ => List[String]("projectName","uri","type").contains(propName)
        }
        case _ => throw new Exception(s"GenericEndpoint#resolveConflicts: The property $propName not found.")
      }

    // Conflicts are checked only when the endpoint property is outBound and the originating
    // property is inBound; every other combination writes.
    def canWrite(propName:String,incomingValue:Any):Boolean = {
      val propRef = r.resourceTypeRun.propertyRef(propName) //outcoming (endpoint) property reference
      val origPropRef = r.changeOrigResourceTypeRun.propertyRefByNorm(propRef.normPropertyName) //incoming property reference
      (propRef.outBound, origPropRef.inBound) match {
        case (true, true) => {
          r.previous.get(propName) match {
            case None => { //no previous value known
            //do not overwrite if equal
            val current = currentResource.properties.get(propName)
              // A missing current value counts as unequal and goes to the priority decision.
              current.isDefined && eqExtended(current.get,incomingValue) match {
                case true => false
                case false => //if not equal endpoint priority/weight decides
                  val sourcePriority = origPropRef.priority
                  val endPriority = propRef.priority
                  // Strictly greater wins: source 2 over endpoint 1 overwrites, a tie of 1 and 1
                  // ignores the update.
                  val overwrite = sourcePriority > endPriority
                  Logger.warn(s"${r.resourceTypeRun.channelName("in")}" +
                    s" Conflict detected on field '$propName': " +
                    s"${if(overwrite) "Field will be overwritten" else "Update will be ignored"} " +
                    s"(Update has ${if(overwrite) "higher" else "lower"} priority).")
                  overwrite
              }
            }
            // With a known previous value: a missing current value is written, and a current value
            // equal to incoming is skipped. A current value still equal to previous means the
            // endpoint did not change it, so it is written; previous A, current A, incoming B
            // writes B.
            case Some(previousValue) => currentResource.properties.get(propName) match {
              case None => true
              case Some(currentValue) =>
                eqExtended(currentValue,incomingValue) match { //do not overwrite if equal
                case true => false
                case false => eqExtended(previousValue,currentValue) match { //continue only if the current value changed
                  case true => true
                  // Both sides changed it, e.g. previous A, current C, incoming B, so priority
                  // decides.
                  case false =>
                    val sourcePriority = origPropRef.priority
                    val endPriority = propRef.priority
                    val overwrite = sourcePriority > endPriority
                    Logger.warn(s"${r.resourceTypeRun.channelName("in")}" +
                      s" Conflict detected on field '$propName': " +
                      s"${if(overwrite) "Field will be overwritten" else "Update will be ignored"} " +
                      s"(Update has ${if(overwrite) "higher" else "lower"} priority).")
                    overwrite
                }
              }
            }
          }
        }
        case _ => true
      }
    }

    val checkedProperties = r.properties.filter(e => e match {
      case (propName,incomingValue) => dontTestConflict(propName) || canWrite(propName,incomingValue)
    })

    r.copy(properties = checkedProperties)
  }

  /*
   * Extended equality.
   * Recognize Lists such that their content defines equality and not the order.
   */
  def eqExtended(v1:Any, v2:Any) : Boolean = {
    v1 match {
      case s1:Seq[Any] => v2 match {
        case s2:Seq[Any] => s1.toSet == s2.toSet
        case _ => false
      }
      case null => v2 == null
      case _ => v2 != null && v1 == v2
    }
  }

  /**
   * Serializes the message to JSON and sends it on the given channel; used for both observed
   * changes and feedback.
   */
  def sendToTarget(channel:String,resMessage:ResMessage) = {
    val sender = new SpringSender(bus,channel,null,resMessage.toJson)
    sender.send()
  }

}
