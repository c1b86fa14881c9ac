/*
 * Binds one resource type of an endpoint run to Quartz. Its observer and complete-query jobs call
 * back into scheduledFce and schedulerCompleteQueryFce, which pass this run to the endpoint run's
 * observeResourceType; the complete query also passes true.
 */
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
   * Lazy because QueryScheduler's body reads resourceTypeRun while the object is still being
   * built, when a plain val would still be null.
   */
  lazy val resourceTypeRun = this

  def scheduledFce(): Unit = {
    endpointRun.observeResourceType(this)
  }

  def schedulerCompleteQueryFce(): Unit = {
    endpointRun.observeResourceType(this, true)
  }

  def resync(): Boolean = {
    // On the bus's one-thread recovery scheduler, not this run's own, so the resync jobs of all runs
    // go one at a time.
    val recoveryScheduler = bus.asInstanceOf[BusInstance].recoveryScheduler.scheduler
    // Returns false, scheduling nothing, while a resync job under this run's name is still held by
    // the recovery scheduler.
    if (recoveryScheduler.checkExists(org.quartz.JobKey.jobKey(identityName, "resync"))) {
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
      recoveryScheduler.scheduleJob(jobDetail, trigger)
      true
    }
  }
}
