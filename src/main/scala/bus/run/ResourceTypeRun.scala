package bus.run

import bus.messaging.{ChannelBuilder, MessageReceiver}
import bus.models.ResourceTypeRef
import bus.scheduler.{QueryScheduler, ResyncJob}
import org.quartz.{JobBuilder, JobDataMap, TriggerBuilder}

class ResourceTypeRun(endpointRun: EndpointRun, resourceTypeRef: ResourceTypeRef)
  extends ResourceTypeR(endpointRun, resourceTypeRef)
    with ChannelBuilder
    with MessageReceiver
    with QueryScheduler {
  /**
   * Lazy so QueryScheduler, which initializes before this body, already gets this; a strict val
   * would still be null there.
   */
  lazy val resourceTypeRun = this

  def scheduledFce(): Unit = {
    endpointRun.observeResourceType(this)
  }

  def schedulerCompleteQueryFce(): Unit = {
    endpointRun.observeResourceType(this, true)
  }

  def resync(): Boolean = {
    // Returns false while a resync job with this key exists, so no duplicate key is scheduled.
    if (scheduler.checkExists(org.quartz.JobKey.jobKey(identityName, "resync"))) {
      false
    } else {
      val jobDataMap = new JobDataMap
      jobDataMap.put("resourceTypeRun", this)
      val jobDetail = JobBuilder.newJob(classOf[ResyncJob])
        .withIdentity(identityName, "resync")
        .usingJobData(jobDataMap)
        .build
      val trigger = TriggerBuilder.newTrigger()
        .startNow()
        .build()
      scheduler.scheduleJob(jobDetail, trigger)
      // This run's scheduler is not started yet when observing and the complete query are off.
      scheduler.start()
      true
    }
  }
}
