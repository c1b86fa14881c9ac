/*
 * Runs the platform's start and stop lifecycle. start() loads configurations into endpoint and
 * resource-type run objects, creates channels, starts receiving, configures per-run schedulers and
 * a recovery scheduler, and moves state from stopped through going_up to running. stop() stops the
 * schedulers and receiving, then clears the maps and active configurations. The "used" helpers
 * limit work to runs whose URIs appear in the resource type refs of active configurations.
 */
package bus.run

import bus.endpoints2.{TfsWSAdapter, PolarionAdapter}
import bus.messaging.RabbitInfra
import bus.models.{Endpoint, ResourceType, Configuration}
import bus.scheduler.RecoveryScheduler
import bus.storage.{ConfigurationsStorage, NormResourcesStorage}
import bus.utils.DslEval
import play.api.Logger

trait BusInstance
  extends Bus
  with ResourceTypeMap
  with EndpointRunMap
  with ResourceTypeRunMap
  with ResourceTypeRMap
  with RtToSyncProfileMap
  with RabbitInfra
  with DslEval {

  var activeConfigs = List[Configuration]()

  val RUNNING = "running"
  val GOING_UP = "going_up"
  val STOPPED = "stopped"
  val GOING_DOWN = "going_down"

  /**
   * Holds one of the four constants above, set only by start() and stop().
   */
  var state: String = STOPPED

  /**
   * Stays null until start() assigns it, so stop() must follow a start().
   */
  var recoveryScheduler: RecoveryScheduler = null

  def loadConfigurations: List[Configuration]

  /**
   * Defaults to the active set. Overriding it lets modelToRunObjects create endpoint runs for
   * configurations that are not active.
   */
  def loadAllConfigurations: List[Configuration] = loadConfigurations

  def usedResourceTypes(configs: List[Configuration]): List[ResourceType]

  def loadedAdapters: List[String]

  def start(): Unit = {
    Logger.info("start() - command")
    val msNativeDir = System.getProperty("com.microsoft.tfs.jni.native.base-directory")
    Logger.info("TFS natives: " + msNativeDir)

    // A missing directory is only logged, and startup carries on.
    if (msNativeDir == null) Logger.error("Directory for Microsoft native adapters are not defined")

    state = GOING_UP
    // Must come first, because every forUsedResourceTypeRuns call below filters
    // resourceTypeRunList against activeConfigs, and both are filled here.
    modelToRunObjects // create model from Configuration
    // Channels are created for every used run before any run starts receiving.
    forUsedResourceTypeRuns(_.createChannels())
    forUsedResourceTypeRuns(_.startReceiving())

    forUsedResourceTypeRuns(rtr =>
      if (rtr.resourceTypeRef.doStart) rtr.configureScheduler())

    forUsedResourceTypeRuns(rtr =>
      if (rtr.resourceTypeRef.doStartCompleteQuery) rtr.configureSchedulerForComplete())

    // configure & run the recovery scheduler
    val normResourcesStorage = new NormResourcesStorage(this)

    // no resource type run is given here
    val normalized: Normalized =  new Normalized(this, null, normResourcesStorage)
    recoveryScheduler = new RecoveryScheduler
    recoveryScheduler.normalized = normalized
    recoveryScheduler.configureScheduler()

    state = RUNNING
    Logger.info("start() - integration platform is started")
  }

  def stop(): Unit = {
    Logger.info("stop() - command")
    state = GOING_DOWN
    recoveryScheduler.stopAndRemoveJob()

    // Each run has a scheduler of its own, started for observing or a complete query.
    forUsedResourceTypeRuns(rtr => rtr.stopAndRemoveJob())

    forUsedResourceTypeRuns(rtr =>
      if (rtr.resourceTypeRef.doStartCompleteQuery) rtr.stopAndRemoveCompleteJob())

    forUsedResourceTypeRuns(_.stopReceiving())

    // Maps are cleared only after the loops above, because those loops read resourceTypeRunList
    // and activeConfigs and would find no runs once these are reset.
    clearResourceTypeMap()
    clearResourceTypeRMap()
    clearRtToSyncProfileMap()

    resetEndpointRunMap()
    resetResourceTypeRunMap()
    activeConfigs = Nil

    state = STOPPED
    Logger.info("stop() - integration platform is stopped")
  }

  /**
   * An endpoint run counts as used when its endpointUri matches the endpointUri of some resource
   * type ref in any active sync profile.
   */
  def usedEndpointRuns: List[EndpointRun] = {
    val usedEndpoints: List[String] = activeConfigs.flatMap(_.syncProfiles).
      flatMap(_.resourceTypeRefs).map(_.endpointUri)
    endpointRunList.filter(ep =>
      usedEndpoints.contains(ep.endpoint.endpointUri))
  }

  def forUsedEndpointRuns(f: (EndpointRun) => Unit): Unit = {
    usedEndpointRuns.foreach(f)
  }

  /**
   * Matches each run's uri against endpointRtUri values. Duplicate URIs do not repeat a run, since
   * the filter walks the run list once.
   */
  def usedResourceTypeRuns() = {
    val usedRtUris: List[String] = activeConfigs.flatMap(_.syncProfiles).
      flatMap(_.resourceTypeRefs).map(_.endpointRtUri)

    resourceTypeRunList.filter(rtr => usedRtUris.contains(rtr.uri))
  }

  def forUsedResourceTypeRuns(f: (ResourceTypeRun) => Unit): Unit = {
    usedResourceTypeRuns.foreach(f)
  }

  /**
   * An unknown type logs and throws, which aborts modelToRunObjects and leaves start() with state
   * at going_up.
   */
  def createEndpointInstance(endpointConf: Endpoint): EndpointRun = {
    endpointConf.endpointType match
    {
      case "polarionws" => new PolarionAdapter(this, endpointConf)
      case "tfsws" => new TfsWSAdapter(this, endpointConf)
      case _ =>
        val txt = "Endpoint: Adapter " + endpointConf.endpointType + " not found"
        Logger.error(txt)
        throw new Exception(txt)
    }
  }

  def modelToRunObjects: Unit = {

    activeConfigs = loadConfigurations
    val allConfigs = loadAllConfigurations
    allConfigs.foreach { config =>
      config.endpoints.foreach { endpoint =>

        val endpointRun = createEndpointInstance(endpoint)
        addEndpointRun(endpointRun)

      }
    }

    usedResourceTypes(activeConfigs).foreach { addResourceType(_) }

    // RT -> RTRun
    activeConfigs.foreach {_.syncProfiles.foreach {
      syncProfile => syncProfile.resourceTypeRefs.foreach { rtRef =>

        // Maps each resource type URI to its sync profile before the run objects are built.
        rtToSyncProfileMap.add(rtRef.endpointRtUri, syncProfile)

        // The endpoint run was registered by the loop above over all configurations.
        val endpointRun = getEndpointRun(rtRef.endpointUri)
        val rtRun = new ResourceTypeRun(endpointRun, rtRef)
        addResourceTypeRun(rtRun)

        val rtR = new ResourceTypeR(endpointRun, rtRef)
        addResourceTypeR(rtR)
      }}
    }
  }

  // only for test
  def endpointRunForTest(configId: String, projectUri: String): EndpointRun = {
    // Builds a fresh adapter that is not added to any run map.
    val config: Configuration = ConfigurationsStorage.findById(configId) getOrElse {
      throw new NoSuchElementException(s"Configuration $configId not found")
    }

    // Only the first endpoint with a matching URI is used.
    val projects = config.endpoints.filter(_.endpointUri == projectUri)
    if (projects.nonEmpty) {
      val project = projects.head
      return createEndpointInstance(project)
    }
    else {
      throw new NoSuchElementException("endpointName: " + projectUri )
    }
  }

  def removeChannels(): Unit = {
    // Walks every resource type run, not just the used ones.
    resourceTypeRunList.foreach(_.removeChannels())
  }
}
