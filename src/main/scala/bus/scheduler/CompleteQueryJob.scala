package bus.scheduler

import bus.run.ResourceTypeRun
import org.quartz.{Job, JobDataMap, JobExecutionContext, JobExecutionException}
import play.api.Logger

class CompleteQueryJob extends Job {

  var resourceTypeRun: ResourceTypeRun = null

  @throws[JobExecutionException]
  def execute(context: JobExecutionContext) {
    val jobMap: JobDataMap = context.getMergedJobDataMap
    // Put there by configureSchedulerForComplete.
    val resourceTypeRun: ResourceTypeRun = jobMap.get("resourceTypeRun").asInstanceOf[ResourceTypeRun]
    Logger.debug("CompleteQueryJob is running for resourceType: " + resourceTypeRun.endpoint.endpointUri + "/" + resourceTypeRun.resourceTypeRef.resourceTypeName)
    // Observer triggers stay paused during the complete query; if it throws, resumeObserving is
    // skipped and they stay paused.
    resourceTypeRun.pauseObserving()
    resourceTypeRun.schedulerCompleteQueryFce()
    Logger.debug("after complete query...")
    resourceTypeRun.resumeObserving()
  }

  def setResourceTypeRun(rtr: ResourceTypeRun) {
    this.resourceTypeRun = rtr
  }
}
