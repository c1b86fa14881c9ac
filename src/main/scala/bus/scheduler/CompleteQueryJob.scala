/*
 * Quartz job for a run's complete query: it reads the run from the merged job data, pauses that
 * run's observer job, runs the complete query, then resumes observing.
 */
package bus.scheduler

import bus.run.ResourceTypeRun
import org.quartz.{Job, JobDataMap, JobExecutionContext, JobExecutionException}
import play.api.Logger

class CompleteQueryJob extends Job {

  var resourceTypeRun: ResourceTypeRun = null

  @throws[JobExecutionException]
  def execute(context: JobExecutionContext) {
    val jobMap: JobDataMap = context.getMergedJobDataMap
    // Read from the data map rather than the field; the setter lets Quartz's default job factory
    // fill the field from the same key.
    val resourceTypeRun: ResourceTypeRun = jobMap.get("resourceTypeRun").asInstanceOf[ResourceTypeRun]
    Logger.debug("CompleteQueryJob is running for resourceType: " + resourceTypeRun.endpoint.endpointUri + "/" + resourceTypeRun.resourceTypeRef.resourceTypeName)
    // The observer trigger stays paused during the complete query, and is resumed even if it throws.
    resourceTypeRun.pauseObserving()
    try {
      resourceTypeRun.schedulerCompleteQueryFce()
      Logger.debug("after complete query...")
    } finally resourceTypeRun.resumeObserving()
  }

  def setResourceTypeRun(rtr: ResourceTypeRun) {
    this.resourceTypeRun = rtr
  }
}
