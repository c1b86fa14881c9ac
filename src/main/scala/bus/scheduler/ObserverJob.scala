/*
 * Quartz job fired by each observer cron trigger; it takes the run stored under resourceTypeRun in
 * the merged job data and calls its scheduledFce.
 */
package bus.scheduler

import bus.run.ResourceTypeRun
import org.quartz.{Job, JobDataMap, JobExecutionContext, JobExecutionException}

class ObserverJob extends Job {

  var resourceTypeRun: ResourceTypeRun = null

  @throws[JobExecutionException]
  def execute(context: JobExecutionContext) {
    val jobMap: JobDataMap = context.getMergedJobDataMap
    val resourceTypeRun: ResourceTypeRun = jobMap.get("resourceTypeRun").asInstanceOf[ResourceTypeRun]
    resourceTypeRun.scheduledFce()
  }

  def setResourceTypeRun(rtr: ResourceTypeRun) {
    this.resourceTypeRun = rtr
  }
}
