/*
 * For the ResourceTypeRun stored in the job data map under "resourceTypeRun", pauses observing,
 * runs the complete query, then resyncs the normalized layer through a fresh Normalized and
 * NormResourcesStorage.
 */
package bus.scheduler

import org.quartz.{Job, JobExecutionContext}
import bus.run.{BusInstance, ResourceTypeRun, Normalized}
import org.quartz.JobExecutionException
import play.api.Logger
import bus.storage.NormResourcesStorage

/**
 * Quartz job that resyncs a resource type
 */
class ResyncJob() extends Job {

  var resourceTypeRun: ResourceTypeRun = null

  @throws(classOf[JobExecutionException])
  def execute(context: JobExecutionContext): Unit = {
    // execute takes the run from the merged job data map, not from the field set by
    // setResourceTypeRun.
    val resourceTypeRun = context.getMergedJobDataMap().get("resourceTypeRun").asInstanceOf[ResourceTypeRun]

    Logger.info(s"[ResyncJob] ResyncJob is running for resourceType: ${resourceTypeRun.endpoint.endpointUri}/${resourceTypeRun.resourceTypeRef.resourceTypeName}")

    // The cast throws ClassCastException if the bus is not a BusInstance.
    val busInstance = resourceTypeRun.bus.asInstanceOf[BusInstance]
    val normResourcesStorage = new NormResourcesStorage(busInstance)
    val normalized: Normalized = new Normalized(busInstance, resourceTypeRun, normResourcesStorage)

    //Stop observing
    resourceTypeRun.pauseObserving()

    Logger.info(s"[ResyncJob] Observing ${resourceTypeRun.endpoint.endpointUri}/${resourceTypeRun.resourceTypeRef.resourceTypeName}")
    // The complete query runs before the resync, and the finally block resumes observing even if
    // either call throws.
    try {
      resourceTypeRun.schedulerCompleteQueryFce()
      normalized.resync()
    } finally {
      //Resume observing, also when either throws
      resourceTypeRun.resumeObserving()
    }

    Logger.info(s"[ResyncJob] Resync completed for ${resourceTypeRun.endpoint.endpointUri}/${resourceTypeRun.resourceTypeRef.resourceTypeName}")
  }

  def setResourceTypeRun(rtr: ResourceTypeRun): Unit = {
    this.resourceTypeRun = rtr
  }
}
