/*
 * Turns end-point resource messages into a shared normalized form, stores that form, and sends it
 * back out in each target end point's own form. receiveMessage is the entry point: ORIGINAL
 * messages go through connectEndResourceToNormResource, normalizeProperties, withChange, normSave
 * and routingRuleOrigin, and then through transform and sendToTarget once per target. FEEDBACK
 * messages update end-resource state and pass on hyperlinks and parked links. recoveryMessage and
 * resync read the stored norm resources and resend them by the same transform and sendToTarget
 * path. All state lives in normResourcesStorage and the EndResourcesStorage, EndLinks and
 * NormLinks stores, so the steps read records that earlier steps wrote.
 */
package bus.run

import bus.json.ResMessageJsonParser
import bus.messaging.SpringSender
import bus.models._
import bus.storage._
import org.bson.types.ObjectId
import play.api.Logger

/**
 * Bound to one resource type run: its uri chooses the sync profiles, and it is the origin end
 * point for messages that arrive here.
 */
class Normalized(busInstance: BusInstance, resourceTypeRun: ResourceTypeRun, normResourcesStorage: NormResourcesStorage) {
  /**
   * The whole body is inside one try block, so an exception in any sync profile or target stops
   * all the work still left for that message; it is logged and never rethrown.
   */
  def receiveMessage(message: String): Unit = {
    try {
      // The parser is given this class's resourceTypeRun, so resources in the message are read
      // against this run's definitions.
      val receivedResMessage = ResMessageJsonParser.parse(resourceTypeRun, message)

      // Empty messages are still processed, but they are not logged.
      if (receivedResMessage.resources.nonEmpty)
        Logger.info(s"NORM RECEIVED: ${receivedResMessage.syncPhase}, from: ${receivedResMessage.resourceTypeR.resourceTypeUri}")

      //connect original or changed resources to norm storage and find the routing rule for it
      //There will be two possible kinds of message
      receivedResMessage.syncPhase match {
        // A message from this end point carrying resources as they currently stand there.
        case ResMessage.ORIGINAL =>
          // One resource type may belong to several sync profiles, and the whole pipeline runs
          // again for each one.
          val syncProfiles: List[SyncProfile] = busInstance.rtToSyncProfileMap.getList(resourceTypeRun.uri)

          //normalizace
          syncProfiles.foreach { syncProfile =>
            Logger.info(s"there are resources for sync: ${receivedResMessage.resources.size}")

            //current ResourceTypeReference
            val resourceTypeRef = syncProfile.resourceTypeRefs.filter(_.endpointRtUri == resourceTypeRun.uri).head
            // This step creates the norm and end records for resources that have none, so that the
            // steps after it can look up normResourceId.
            val resourcesConnectedToNorm = receivedResMessage.mapResources(connectEndResourceToNormResource(_, syncProfile))
            //normalizace hodnot
            val propertiesNormalized:ResMessage = resourcesConnectedToNorm.mapResources(normalizeProperties(_, resourceTypeRef))

            //norm change detection
            val resourcesWithChange = propertiesNormalized.filterResources(withChange(_, syncProfile))
            //save to norm storage
            val resourcesSavedToNorm = resourcesWithChange.mapResources(normSave(_, resourceTypeRef))

            //keep only resources whose origin resource type processes original resources
            val normMessageToSync = resourcesSavedToNorm.filterResources(routingRuleOrigin(_, syncProfile))
            Logger.info(s"normMessageToSync has : ${normMessageToSync.resources.size} resources")

            //find target endpoints
            syncProfile.resourceTypeRefs
              .filter(_.endpointRtUri != resourceTypeRun.uri) //not for current endpoint
              .filter(_.explicitMappingExists)  //no mapping no sync
              .foreach { targetResourceTypeRef =>
              // Targets are every other end point in the profile that has an explicit mapping; the
              // origin end point itself is never sent its own changes.
              val targetResourceTypeRun = busInstance.getResourceTypeRun(targetResourceTypeRef.endpointRtUri)

              // Only resources whose endPointState is READY after transform are sent. Hyperlinks
              // of the other end points are added only when the target syncs hyperlinks.
              val targetResMessage = ResMessage(targetResourceTypeRun
                , normMessageToSync.resources
                    .map(transform(_, targetResourceTypeRef))
                    .filter(_.endPointState == Resource.READY)
                    .map(addHyperlinks(_, targetResourceTypeRef.syncHyperlinks)), ResMessage.RESOLVE
                , makeNormToEndMap(normMessageToSync.resources.flatMap(_.links), targetResourceTypeRun.endpointId, targetResourceTypeRun.projectName)
                .filter(_.identifier != null)
              )

              sendToTarget(targetResourceTypeRun.inBoundChannel, targetResMessage)

            }
          }

        // A report from a target end point on what it did with resources that were sent to it.
        case ResMessage.FEEDBACK =>
          // This runs before the storage update on the next line, so the comparison is made
          // against the stored state from before this feedback.
          val resourcesWithNewHyperlink = filterResourcesWithNewHyperlink(receivedResMessage.resources)
          receivedResMessage.foreachResource(EndResourcesStorage.updateEndPointStateAndIdentifierAndHyperlink)
          distributeHyperlinks(resourcesWithNewHyperlink)
          // This step reads processingState and endPointState from the feedback resources
          // themselves, not from storage.
          updateLinksForNewCreatedResources(receivedResMessage.resources)
      }
    } catch {
      // Only the message text is logged, joined directly after the method name.
      case ex: Exception =>
        Logger.error("receiveMessage" + ex.getMessage)
        ex.printStackTrace()
    }
  }

  /**
   * Turns links parked in EndLinks, which point at an item that did not yet exist, into norm links
   * once feedback reports the item as created. It then resends each norm resource that holds such
   * links, grouped into one message per target run.
   */
  def updateLinksForNewCreatedResources(resources: Seq[Resource]) = {
    val resourcesToSend = (for {
      // Both conditions are needed: created, and READY at the end point.
      r <- resources.filter(r => r.processingState == ResourceProcessingState.WORK_ITEM_CREATED && r.endPointState == Resource.READY)
    } yield {
        Logger.info(s"Item ${r.identifier} is just created. Updating links.")

        // Parked links were recorded against the identifier at the end point where the change came
        // from, so the lookup goes through the change origin run; get throws if no such end
        // resource exists.
        val originEndResource : EndResource = EndResourcesStorage.findByNormResourceAndEndPoint(
          r.normResourceId, r.changeOrigResourceTypeRun.endpoint.endpointId,
          r.changeOrigResourceTypeRun.endpoint.projectName).get

      // The result may be empty, and then no resource is produced for this item.
      val endLinks = EndLinks.findEndLinksByIdentifier(originEndResource.projectResourceIdentifier)

      // The grouping key is the norm resource that holds the links, so each holder is updated and
      // resent once, even if it had several parked links to this item.
      endLinks.groupBy(_.normResourceId).map { groupOfEndLinksToResource =>

        val normLinks = groupOfEndLinksToResource._2.map { endLink =>
          Logger.info(s"Creating norm link to ${r.identifier} from normResourceId=${endLink.normResourceId.toString}")
          // The parked role is the origin endpoint's, so it is normalized as normalizeLinks does.
          val normRole = r.changeOrigResourceTypeRun.propertyRefByNorm("links").toNormFce(endLink.role).asInstanceOf[String]
          // Each parked entry is removed once its norm link exists, so a later feedback for the
          // same item does not convert it again.
          val normLink = NormLinks.findOrCreateByNormResourceIdsAndRole(endLink.normResourceId.toString, r.normResourceId, normRole)
          EndLinks.remove(endLink.id)
          normLink
        }

        // get throws if the holder's norm resource is missing, and this ends the whole method.
        val normResource= normResourcesStorage.findById(groupOfEndLinksToResource._1.toString).get

        // For each active config, this finds the profile named after the holder's norm type (get
        // throws if there is none) and the reference whose endpoint uri matches the end point of
        // the created item. Only the first config's result is used.
        val targetResourceTypeRef = busInstance.activeConfigs
          .map(ac =>
          ac.syncProfiles.find(_.name == normResource.normResourceTypeName).get)
          .map(sp => sp.resourceTypeRefs.find { rtr =>
            val endpoint = busInstance.endpointRunMap.find { er =>
              er._2.endpoint.endpointId == r.resourceTypeRun.endpoint.endpointId &&
                er._2.endpoint.projectName == r.resourceTypeRun.endpoint.projectName }.get
            rtr.endpointUri == endpoint._2.endpoint.endpointUri
          }).head.get

        // New norm links are added to any existing links property, and distinct removes exact
        // duplicates; for example, existing [L1] plus new [L1, L2] gives [L1, L2].
        val mergedResource = normResource.resource.copy(properties = normResource.resource.properties + ("links" -> (normResource.resource.properties.get("links") match {
          case None => normLinks
          case Some(linksProperty) =>
            (linksProperty.asInstanceOf[List[Link]] ++ normLinks).distinct
        })))

        val updatedNormResource = normResource.updateResourceVersion(mergedResource)
        normResourcesStorage.update(updatedNormResource)

        // Previous link values are rewritten to identifiers at the holder's stored end point where
        // an end resource is known; links without one keep their identifier.
        val resource = updatedNormResource.resource.copy(previous = updatedNormResource.previousProperties.map { p =>
          if (p._1 == "links") p._1 -> (p._2.asInstanceOf[List[Link]] map { link =>
            EndResourcesStorage.findByNormResourceAndEndPoint(link.toResourceId, updatedNormResource.resource.resourceTypeRun.endpointId,
              updatedNormResource.resource.resourceTypeRun.projectName) match {
              case None => link
              case Some(endResource) => link.copy(identifier = endResource.projectResourceIdentifier)
            }
          })
          else p
        })

        // Each holder gives one transformed resource, so the for/yield produces one collection per
        // created item, and flatten merges them.
        transform(resource, targetResourceTypeRef)
      }
    }).flatten

    // Grouping by target run puts all holders bound for the same end point and type into a single
    // RESOLVE message.
    resourcesToSend.groupBy(x => x.resourceTypeRun).foreach { groupOfResourcesToSend =>
        val targetResMessage = ResMessage(groupOfResourcesToSend._1, groupOfResourcesToSend._2, ResMessage.RESOLVE,
          makeNormToEndMap(groupOfResourcesToSend._2.flatMap(_.links), groupOfResourcesToSend._1.endpointId,
            groupOfResourcesToSend._1.projectName).filter(_.identifier != null))

        sendToTarget(groupOfResourcesToSend._1.inBoundChannel, targetResMessage)
    }
  }

  /*
   * Sends the resources with the hyperlinks to the endpoints which sync hyperlinks.
   */
  def distributeHyperlinks(resources: Seq[Resource]): Unit = {
    // Exceptions are logged and swallowed, as in receiveMessage. Profiles come from this run's
    // uri, and every reference with syncHyperlinks is a target, including this end point's own.
    try {
      val syncProfiles: List[SyncProfile] = busInstance.rtToSyncProfileMap.getList(resourceTypeRun.uri)

      syncProfiles.foreach { syncProfile =>
        //find targetEndPoints
        syncProfile.resourceTypeRefs
          .filter(_.syncHyperlinks) //only for sync hyperlinks
          .foreach { resourceTypeRef =>
          val targetRTR = busInstance.getResourceTypeRun(resourceTypeRef.endpointRtUri)

          // Resources without a norm record are skipped silently, because findById gives an
          // Option.
          val normResources: Seq[NormResource] = resources.flatMap(r => normResourcesStorage.findById(r.normResourceId))
          val targetResources = normResources
            .map(_.resource)
            .map(transform(_, resourceTypeRef))

          // transform may already have created an end resource in CREATION state with a null
          // identifier; this filter drops it, so only items that already exist and are READY at
          // the target get hyperlinks.
          val targetResourcesWithId = targetResources.filter { r =>
            EndResourcesStorage.findByNormResourceAndEndPoint(r.normResourceId, r.resourceTypeRun.endpointId,
              r.resourceTypeRun.projectName) match {
              case Some(endResource) => endResource.projectResourceIdentifier != null && endResource.endPointState == Resource.READY
              case None => false
            }
          }
          // The flag is passed as true, so the helper always gathers the other end points'
          // hyperlinks here.
          val targetResourcesWithHyperlinks = targetResourcesWithId.map(addHyperlinks(_, true))

          val targetResMessage = ResMessage(targetRTR, targetResourcesWithHyperlinks, ResMessage.RESOLVE,
            makeNormToEndMap(normResources.map(_.resource).flatMap(_.links), targetRTR.endpointId, targetRTR.projectName)
              .filter(_.identifier != null))

          // An empty message is not sent, so targets with nothing eligible send no traffic.
          if (targetResMessage.resources.nonEmpty) {
            Logger.info(s"distribute hyperlinks to: ${targetResMessage.resourceTypeR.endpointId}, ${targetResMessage.resources.size} resources")
            sendToTarget(targetRTR.inBoundChannel, targetResMessage)
          }
        }
      }
    } catch {
      case ex: Exception =>
        Logger.error("distributeHyperlinks" + ex.getMessage)
        ex.printStackTrace()
    }

  }

  /**
   * Keeps a resource only when its stored end resource has no hyperlink or one that differs from
   * the hyperlink it reports now. A resource with no end resource is dropped.
   */
  def filterResourcesWithNewHyperlink(resources: Seq[Resource]): Seq[Resource] = {
    resources.filter { r =>
      EndResourcesStorage.findByNormResourceAndEndPoint(
        r.normResourceId, r.resourceTypeRun.endpointId, r.resourceTypeRun.projectName) match {
        case Some(endResource) =>
          endResource.hyperlink match {
            case None => true
            case Some(hyperlink) => hyperlink != r.ownHyperlink
          }
        case None => false
      }
    }
  }

  /**
   * With doHelper false the resource is returned unchanged; otherwise otherHyperlinks is replaced,
   * not extended.
   */
  def addHyperlinks(resource: Resource, doHelper: Boolean = true): Resource = {
    if (doHelper) {
      val endResources = EndResourcesStorage.findByNormalizedId(resource.normResourceId)
      // End resources of the resource's own end point are excluded by comparing endPointName with
      // endpointId, and so are those without a hyperlink; for example, hyperlinks at A=Some(h1),
      // B=None and own C=Some(h3) give [h1].
      val otherEndResources = endResources.filterNot(er => er.endPointName == resource.resourceTypeRun.endpointId || er.hyperlink == None)
      resource.copy(otherHyperlinks = otherEndResources.map(_.hyperlink.get))
    } else resource
  }

  /*
   * Resends the resources whose end resources are in the FAILED state.
   */
  def recoveryMessage(): Unit = {
    // require throws inside the try, so a null busInstance is only logged.
    try {
      require(busInstance != null, "busInstance must be not null")
      // All profile lists are joined and passed through a Set, so a profile shared by several
      // resource types is processed once.
      val syncProfiles = busInstance.rtToSyncProfileMap.map.values.fold(Nil: List[SyncProfile])((l1, l2) => l1 ::: l2).toSet.toList
      syncProfiles.foreach { syncProfile =>
        syncProfile.resourceTypeRefs.foreach { resourceTypeRef =>
          val targetRTR = busInstance.getResourceTypeRun(resourceTypeRef.endpointRtUri)
          // Every reference in each profile is a target, including origin end points, and only
          // FAILED end resources there are resent.
          val endResources = EndResourcesStorage.findByEndPointState(targetRTR.endpointId, targetRTR.projectName, Resource.FAILED)
          val normResources = endResources.flatMap(r => normResourcesStorage.findById(r.normResourceId)) map { nr =>
            nr.resource.copy(previous = nr.previousProperties)
          }

          val targetResMessage = ResMessage(targetRTR
            , normResources.map(transform(_, resourceTypeRef))
            , ResMessage.RESOLVE
            , makeNormToEndMap(normResources.flatMap(_.links), targetRTR.endpointId, targetRTR.projectName)
            .filter(_.identifier != null))

          if (targetResMessage.resources.nonEmpty) {
            sendToTarget(targetRTR.inBoundChannel, targetResMessage)
          }
        }
      }
    } catch {
      case ex: Exception =>
        Logger.error("recoveryMessage" + ex.getMessage)
        ex.printStackTrace()
    }
  }

  /**
   * Unlike the other senders, this method has no try block, so exceptions reach the caller.
   */
  def resync(): Unit = {
    val syncProfiles = busInstance.rtToSyncProfileMap.getList(resourceTypeRun.uri)
    syncProfiles.foreach { syncProfile =>
      // head throws for a norm resource with no end resource at this end point; those that are out
      // of scope at this end point are left out.
      val normResources = normResourcesStorage.findByResourceTypeRunUri(resourceTypeRun.uri)
        .filter(normResource => !EndResourcesStorage.findByNormalizedId(normResource.id.get)
        .filter(endResource => endResource.endPointName == resourceTypeRun.endpointId).head.outOfScope)
        .flatMap { nr =>
          // Norm resources without a stored resource body are dropped.
          nr.resourceOpt match {
            case Some(_) => Some(nr)
            case None => None
          }
        }
        .map { nr =>
          nr.resource.copy(previous = nr.previousProperties)
        }
      if (normResources.nonEmpty) {
        // get throws if the profile has no reference to this end point.
        val currentResourceTypeRef = syncProfile.resourceTypeRefs.find(_.endpointRtUri == resourceTypeRun.uri).get
        // The XOR keeps only targets whose mainResourceType differs from this end point's; for
        // example, a main type resyncs only to non-main types, and a non-main type resyncs only to
        // main types.
        syncProfile.resourceTypeRefs
          .filter(_.endpointRtUri != resourceTypeRun.uri)
          .filter(_.mainResourceType ^ currentResourceTypeRef.mainResourceType)
          .foreach { targetResourceTypeRef =>
          val targetRTR = busInstance.getResourceTypeRun(targetResourceTypeRef.endpointRtUri)
          val targetResMessage = ResMessage(targetRTR
            , normResources.map(transform(_, targetResourceTypeRef))
            , ResMessage.RESOLVE
            , makeNormToEndMap(normResources.flatMap(_.links), targetRTR.endpointId, targetRTR.projectName)
            .filter(_.identifier != null))
          Logger.info(s"[ResyncJob] Push ${targetResMessage.resources.size} resources to ${targetResMessage.resourceTypeR.endpoint.endpointUri}/${targetResMessage.resourceTypeR.resourceTypeRef.resourceTypeName}")
          sendToTarget(targetRTR.inBoundChannel, targetResMessage)
        }
      }
    }
  }

  /**
   * Gives one entry per link in input order, duplicates included; the identifier is null when the
   * linked norm resource has no end resource at the given end point, and every caller filters
   * those entries out.
   */
  def makeNormToEndMap(links: Seq[Link], endpointName: String, projectName: String): Seq[NormToEnd] = {
    links.map { link =>
      EndResourcesStorage.findByNormResourceAndEndPoint(link.toResourceId, endpointName, projectName) match {
        case None => NormToEnd(link.toResourceId, null)
        case Some(endResource) => NormToEnd(link.toResourceId, endResource.projectResourceIdentifier)
      }
    }
  }

  /**
   * Maps the end point's outbound properties to norm property names through each PropertyRef's
   * toNormFce. It returns the resource re-bound to the main resource type's run.
   */
  def normalizeProperties(resource: Resource, resourceTypeRef: ResourceTypeRef): Resource = {

    // The main type is looked for in every profile linked to this reference's end point, and the
    // first match is used.
    val mainRtrOption = busInstance.rtToSyncProfileMap.getList(resourceTypeRef.endpointRtUri).flatMap(_.resourceTypeRefs).find(_.mainResourceType)
    if (mainRtrOption.isEmpty)
      throw new Exception("Not found any main resource type in the configuration")

    val mainResourceTypeRun = busInstance.getResourceTypeRun(mainRtrOption.get.endpointRtUri)

    // Properties with no definition in the resource's run become None and are dropped by the
    // filter on the last line of this chain.
    val normProperties = resourceTypeRef.propertyRefs
      .filter(_.outBound)
      .map { pRef =>
      val propDefOption = resource.resourceTypeRun.propertyDefs.find(_.name == pRef.propertyName)
      val normValue = propDefOption match {
        case None => None
        case Some(propDef) =>
          // A MatchError gives None with a warning. Any other exception is thrown again as a new
          // Exception, which carries only the field name and value and not the original cause.
          def toNormFce(v: Any): Any = {
            try {
              pRef.toNormFce(v)
            } catch {
              case mEx: MatchError => Logger.warn(s"field ${propDef.name} is not possible to match in normalization of the value $v")
                None
              case ex: Exception => throw new Exception(s"field ${propDef.name} is not possible to normalized for value: $v")
            }
          }

          propDef.dataType match {
            // A links property that is present is rebuilt from resource.links, not from the
            // property's own value.
            case PropType.LINKS => resource.properties.get(pRef.propertyName) match {
              case None => Logger.error("property type " + PropType.LINKS + " was not found")
                None
              case Some(_) =>
                normalizeLinks(resource, pRef)
            }
            case PropType.COMMENTS =>
              resource.properties.getOrElse(pRef.propertyName, None)
            case PropType.ATTACHMENTS =>
              resource.properties.getOrElse(pRef.propertyName, None)
            // A missing list property becomes Nil, which survives the None filter and so stores an
            // empty list.
            case PropType.CATEGORIES | PropType.ARRAY_OF_USERS | PropType.ARRAY_OF_STRINGS =>
              resource.properties.get(pRef.propertyName) match {
                case Some(propVals) =>
                  propVals.asInstanceOf[List[String]]
                    .map(toNormFce)
                case None => Nil
              }
            // A missing scalar becomes null, which also survives the filter, while a MatchError
            // from toNormFce gives None, which removes the property.
            case _ => resource.properties.get(pRef.propertyName) match {
              case None => null
              case Some(v) => toNormFce(v)
            }
          }
      }
      pRef.normPropertyName -> normValue
    }.filter { case (_, v) => v != None }.toMap

    // If two references share a normPropertyName, toMap keeps the last one.
    resource.copy(resourceTypeRun = mainResourceTypeRun, properties = normProperties)
  }

  /**
   * Returns the norm links for the resource's links whose targets are known at the change origin
   * end point. Links to unknown targets are parked in EndLinks and left out of the result.
   */
  def normalizeLinks(resource: Resource, pRef: PropertyRef) = {
    //store information about existing links, find mapping to norm uris for links
    resource.links.map { link =>
      // Targets are looked up by the identifier at the end point where the change came from.
      EndResourcesStorage.findByKeys(resource.changeOrigResourceTypeRun.endpoint.endpointId,
        resource.changeOrigResourceTypeRun.endpoint.projectName, link.identifier) match {
        // The target is unknown here, so the link is parked by identifier until
        // updateLinksForNewCreatedResources can convert it.
        case None =>
          Logger.info(s"Linked resource was not found in the map: ${resource.changeOrigResourceTypeRun.endpoint.endpointId}, ${resource.changeOrigResourceTypeRun.endpoint.projectName}, ${link.identifier}")
          // The parked entries for this identifier are then reread, and any that no longer equal a
          // current link of the resource, once their id is cleared, are removed.
          EndLinks.createOrUpdateBlind(normResourceId = new ObjectId(resource.normResourceId), role = link.role, identifier = link.identifier)
          val badLinks = EndLinks.findEndLinksByNormResourceIdAndIdentifier(resource.normResourceId, link.identifier)
            .map(el => Link(normLinkId = el.id.toString, role = el.role, identifier = el.identifier))
            // compared without the end link's id, which the resource's links do not carry
            .filterNot(l => resource.links.contains(l.copy(normLinkId = null)))
          badLinks.foreach(l => EndLinks.remove(new ObjectId(l.normLinkId)))
          // The null normLinkId makes the filter at the end of this method drop this placeholder.
          Link(null, null, link.role, link.identifier, false)
        // The role is normalized before the norm link is found or created, so the same link in
        // either role spelling maps to one norm link.
        case Some(toResource) =>
          val linkRole: String = pRef.toNormFce(link.role).asInstanceOf[String]
          NormLinks.findOrCreateByNormResourceIdsAndRole(resource.normResourceId, toResource.normResourceId, linkRole)
      }
    } filter (_.normLinkId != null)
  }

  /**
   * Returns true when any normalizable property on the resource is missing from the stored norm
   * resource or differs from it. Properties that only the stored record has are not counted.
   */
  def withChange(r: Resource, normResourceType: SyncProfile): Boolean = {

    val normResource = normResourcesStorage.findById(r.normResourceId).get

    //filter only properties which should be normalized
    val toNormProperties = r.properties.filter { case (p, v) =>
      r.propertyDefs.find(_.name == p).head.normalize
    }

    // List values are compared as sets, so order and duplicates are ignored; for example, [a,b]
    // and [b,a,a] are equal. When either side is Nil, plain inequality is used instead.
    def collNotEq(a: Any, b: Any): Boolean = (a, b) match {
      case (_, Nil) | (Nil, _) =>
        a != b
      case _ =>
        a.asInstanceOf[List[_]].toSet != b.asInstanceOf[List[_]].toSet
    }

    // Scalars use plain inequality, so a null on one side and a value on the other counts as a
    // change.
    toNormProperties.exists {
      case (pName, resourcePropValue) =>
        normResource.properties.get(pName) match {
          case None => true //new prop
          case Some(normPropValue) =>
            val pDef = r.propertyDefs.find(_.name == pName).getOrElse(throw new Exception(s"Property $pName not found"))

            pDef.dataType match {
              case PropType.ATTACHMENTS | PropType.COMMENTS | PropType.LINKS | PropType.ARRAY_OF_STRINGS | PropType.CATEGORIES =>
                collNotEq(normPropValue, resourcePropValue)
              case _ =>
                normPropValue != resourcePropValue
            }

        }

    }
  }

  /**
   * Merges into the stored norm resource, saves a new version, and returns the incoming resource
   * with previous set to the stored previous properties.
   */
  def normSave(r: Resource, resourceTypeRef: ResourceTypeRef): Resource = {
    Logger.info(s"NORMALIZED updated: ${r.identifier}, ${r.normResourceId}")
    //read original norm resource
    val normResource = normResourcesStorage.findById(r.normResourceId).get

    //ponechat puvodni nenormalizovane hodnoty (z norm resource)
    val propertiesForNorm = r.properties.filter { case (name, v) =>
      // Each norm name is mapped back to its end-point property, and only those whose definition
      // has normalize set are taken from the incoming resource.
      val prNorm = r.resourceTypeRun.propertyRefByNorm(name)
      r.resourceTypeRun.propertyDefs.find(_.name == prNorm.propertyName).exists(_.normalize)
    }

    // Incoming values win over stored ones, and stored properties not taken from the incoming
    // resource keep their stored values; for example, stored {a:1,b:2} with incoming normalizable
    // {a:5} gives {a:5,b:2}.
    val mergedResource = r.copy(properties = normResource.properties ++ propertiesForNorm)

    val updatedNormResource = normResource.updateResourceVersion(mergedResource)

    //update storage
    normResourcesStorage.update(updatedNormResource)

    //propagate storage previous properties
    r.copy(previous = updatedNormResource.previousProperties)
  }

  /**
   * Converts a norm resource into the target reference's form and fills both properties and
   * previous. It creates a target end resource in CREATION state, with a null identifier, when
   * none exists yet.
   */
  def transform(r: Resource, resourceTypeRef: ResourceTypeRef): Resource = {
    val targetRTR = busInstance.getResourceTypeRun(resourceTypeRef.endpointRtUri)

    val targetEndResource = EndResourcesStorage.findByNormResourceAndEndPoint(r.normResourceId, targetRTR.endpointId, targetRTR.projectName) match {
      case Some(ep) => ep
      case None =>
        EndResourcesStorage.createWithNormId(r, r.normResourceId, targetRTR.endpointId, targetRTR.projectName, null,Resource.CREATION, None)
    }

    // translates a normalized property value into the target endpoint's form
    def targetValueTransformation(pRef: PropertyRef, propDef: PropertyDef, properties: Map[String, Any]): Any = {
      // A MatchError yields None with a warning; other exceptions propagate, unlike during
      // normalization.
      def toEndFce(v: Any): Any = {
        try {
          pRef.toEndFce(v)
        } catch {
          case mEx: MatchError => Logger.warn(s"field ${propDef.name} is not possible to translate for value $v")
            None
        }
      }

      val value = properties.get(pRef.normPropertyName)
      propDef.dataType match {
        // Each role is translated, and the identifier is replaced by the target's identifier when
        // the linked norm resource has an end resource there; otherwise the link keeps its
        // identifier.
        case PropType.LINKS =>
          val links = value.getOrElse(Nil).asInstanceOf[List[Link]]
          links
            .map { link =>
              EndResourcesStorage.findByNormResourceAndEndPoint(link.toResourceId, targetRTR.endpointId, targetRTR.projectName) match {
                case None => {
                  val linkRole: String = toEndFce(link.role).asInstanceOf[String]
                  link.copy(role = linkRole)
                }
                case Some(endResource) => {
                  val linkRole: String = toEndFce(link.role).asInstanceOf[String]
                  link.copy(role = linkRole, identifier = endResource.projectResourceIdentifier)
                }
              }
            }
        case PropType.COMMENTS =>
          value.getOrElse(None)
        case PropType.ATTACHMENTS =>
          val normAttachments = value match {
            case None => Nil
            case Some(attachments) => attachments.asInstanceOf[List[NormAttachment]]
          }
          // Attachments are bound to the target end resource's identifier, which is null for an
          // item not yet created; norm.id.get throws for an unsaved attachment.
          normAttachments.map { norm =>
            Attachment(targetEndResource.projectResourceIdentifier, norm.fileName, norm.title, null, norm.dataString, normAttachmentId = norm.id.get)
          }
        case PropType.CATEGORIES | PropType.ARRAY_OF_USERS | PropType.ARRAY_OF_STRINGS =>
          value match {
            case Some(list) =>
              list.asInstanceOf[List[String]]
                .map(toEndFce)
            case None => Nil
          }
        // A missing value stays None and is dropped later, while a stored null passes through as
        // null.
        case _ => value match {
          case None => None
          case Some(v) => if (v != null) toEndFce(v) else null
        }
      }
    }

    // Only inbound references are written, keyed by the target's property names.
    val targetProperties = resourceTypeRef.propertyRefs
      .filter(_.inBound)
      .map { pRef =>
      val propDefOption = targetRTR.propertyDefs.find(_.name == pRef.propertyName)
      val targetValue = propDefOption match {
        case None => None
        case Some(propDef) =>
        // The fields named uri, projectName, id and type are taken from the end resource and run,
        // not from the norm values; id is always sent as null.
        propDef.name match {
            case "uri" => targetEndResource.projectResourceIdentifier
            case "projectName" => targetEndResource.projectName
            case "id" => null
            case "type" => targetRTR.resourceTypeRef.resourceTypeName
            case _ =>
              targetValueTransformation(pRef, propDef, r.properties)
          }
      }
      pRef.propertyName -> targetValue
    }.filter { case (_, v) => v != None }.toMap

    // The change set covers only inbound properties that appear in previous; head throws if the
    // target has no definition for one.
    val targetChanges = resourceTypeRef.propertyRefs
      .filter(_.inBound)
      .filter(pRef => r.previous.contains(pRef.normPropertyName))
      .map { pRef =>
      val propDef = targetRTR.propertyDefs.filter(_.name == pRef.propertyName).head

      val targetValue = r.previous.get(pRef.normPropertyName) match {
        case None => null
        case Some(_) =>
          targetValueTransformation(pRef, propDef, r.previous)
      }
      pRef.propertyName -> targetValue
    }.filter { case (_, v) => v != None }.toMap

    // The resource is re-bound to the target run, with the target end resource's hyperlink, or
    // null, as its own hyperlink.
    r.copy(resourceTypeRun = targetRTR, properties = targetProperties, previous = targetChanges, ownHyperlink = targetEndResource.hyperlink.orNull)
  }

  /**
   * get and head throw when the norm resource or its original type's reference is missing.
   */
  def routingRuleOrigin(resource: Resource, syncProfile: SyncProfile): Boolean = {
    val normResource = normResourcesStorage.findById(resource.normResourceId).get
    syncProfile.resourceTypeRefs.filter(_.endpointRtUri == normResource.originalResourceTypeUri).head.processOriginalResources
  }

  /**
   * Connect to norm resource
   */
  def connectEndResourceToNormResource(r: Resource, syncProfile: SyncProfile): Resource = {
    // A resource seen for the first time gets a new norm resource, whose original type is this
    // run, and a READY end resource carrying its identifier and hyperlink.
    val endResource = EndResourcesStorage.findEndResource(r) match {
      case None =>
        val newNorm = NormResource(None, syncProfile.name, resourceTypeRun.uri)
        val normResource = normResourcesStorage.create(newNorm)
        EndResourcesStorage.createWithNormId(r, normResource.id.get, r.resourceTypeRun.endpointId, r.resourceTypeRun.projectName, r.identifier, Resource.READY, Option(r.ownHyperlink))
      case Some(endRes) => endRes
    }

    // Only the first attachments property definition is converted, and a list of attachments is
    // replaced by the matching norm attachments.
    val propWithNormAttachments = r.propertyDefs.find(_.dataType == PropType.ATTACHMENTS) match {

      case Some(attachPropDef) => r.properties.get(attachPropDef.name) match {
        case Some(_) => {
          val normAttachments = r.properties(attachPropDef.name).asInstanceOf[List[Attachment]].map { at =>
            NormAttachmentsStorage.findOrCreateFromAttachment(at, endResource.normResourceId)
          }
          r.properties.map { case (k, v) =>
            if (k == attachPropDef.name) (k, normAttachments)
            else (k, v)
          }
        }
        case None => r.properties
      }
      case None => r.properties
    }

    val connectedResource = r.copy(normResourceId = endResource.normResourceId, properties = propWithNormAttachments)

    // Both the stored and the incoming outOfScope flags are passed to the storage update.
    EndResourcesStorage.updateEndResource(endResource.id.get, endResource.outOfScope, r.outOfScope)
    connectedResource
  }

  /**
   * Serializes the whole message to JSON and sends it on the given channel through a new
   * SpringSender for each call.
   */
  def sendToTarget(channel: String, resMessage: ResMessage): Unit = {
    val sender = new SpringSender(busInstance, channel, null, resMessage.toJson())
    sender.send()
  }
}
