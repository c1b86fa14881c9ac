/*
 * Gives each resource type run a single-thread Quartz scheduler named after it. configureScheduler
 * registers the observer job in group observer on the run's cron expression, and
 * configureSchedulerForComplete adds the complete-query job on its own cron expression. Jobs find
 * the run under the data-map key resourceTypeRun. The mixing class must supply endpoint and
 * resourceTypeRun before this body runs, because the names are built from them during
 * construction.
 */
package bus.scheduler

import java.util.Properties

import bus.models.Endpoint
import bus.run.ResourceTypeRun
import org.quartz.impl.StdSchedulerFactory
import org.quartz.{CronScheduleBuilder, JobBuilder, JobDataMap, JobKey, TriggerBuilder}
import play.api.Logger

trait QueryScheduler {

  val endpoint: Endpoint
  val resourceTypeRun: ResourceTypeRun

  def scheduledFce()
  def schedulerCompleteQueryFce()

  var prop = new Properties()
  // One thread means this run's observer and complete-query jobs never run at the same time.
  prop.setProperty("org.quartz.threadPool.threadCount", "1")
  prop.setProperty("org.quartz.scheduler.classLoadHelper.class", "org.quartz.simpl.CascadingClassLoadHelper")
  // Named after this run, so each run gets a scheduler of its own rather than the shared default.
  prop.setProperty("org.quartz.scheduler.instanceName", identityName)
  val factory = new StdSchedulerFactory()
  factory.initialize(prop)

  val scheduler = factory.getScheduler()
  /**
   * The factory keeps schedulers by instance name, so this second call returns the same scheduler
   * as the line above.
   */
  val schedulerCompleteQuery = factory.getScheduler()
  val identityCompleteName: String = endpoint.endpointId + ":" + endpoint.projectName + ":" + resourceTypeRun.name + ":complete"
  /**
   * For example, endpointId e1, projectName p and name Obs give e1:p:Obs. It is lazy so the
   * instanceName property above can read it during construction.
   */
  lazy val identityName: String = endpoint.endpointId + ":" + endpoint.projectName + ":" + resourceTypeRun.name

  def configureScheduler(): Unit = {
    val jobDataMap = new JobDataMap()
    jobDataMap.put("resourceTypeRun", this)

    val jobDetail = JobBuilder.newJob(classOf[ObserverJob])
      .withIdentity(identityName, "observer")
      .usingJobData(jobDataMap)
      .build()
    val trigger = TriggerBuilder.newTrigger
      .withIdentity(identityName)
      .withSchedule(CronScheduleBuilder.cronSchedule(resourceTypeRun.resourceTypeRef.cronExpression))
      .build
    scheduler.scheduleJob(jobDetail, trigger)
    Logger.debug("scheduler: " + identityName + " configured")
    startObserving()
  }

  def startObserving(): Unit = {
    // Without doStart the job stays scheduled, but the scheduler remains in standby and the
    // trigger never fires.
    if (resourceTypeRun.resourceTypeRef.doStart) {
      scheduler.start()
      Logger.debug("scheduler: " + identityName + " started")
    }
  }

  /**
   * Only the observer job is paused; the complete query job keeps its trigger, and resync jobs run
   * on the recovery scheduler.
   */
  def pauseObserving() = scheduler.pauseJob(JobKey.jobKey(identityName, "observer"))

  /**
   * Without doStart the observer job stays paused after a complete query.
   */
  def resumeObserving() = if (resourceTypeRun.resourceTypeRef.doStart) scheduler.resumeJob(JobKey.jobKey(identityName, "observer"))

  /**
   * Waits for a running job to finish before shutting down; stopAndRemoveJob does not wait.
   */
  def stopObserving() = scheduler.shutdown(true)

  def stopAndRemoveJob() = scheduler.shutdown(false)

  def configureSchedulerForComplete(): Unit = {
    val jobDataMap = new JobDataMap
    jobDataMap.put("resourceTypeRun", this)
    val jobDetail = JobBuilder.newJob(classOf[CompleteQueryJob])
      .withIdentity(identityCompleteName)
      .usingJobData(jobDataMap)
      .build()
    val trigger = TriggerBuilder.newTrigger
      .withIdentity(identityCompleteName)
      .withSchedule(CronScheduleBuilder.cronSchedule(resourceTypeRun.resourceTypeRef.cronExpressionCompleteQuery))
      .build
    // Goes into the default group, so pausing the observer job leaves this trigger running.
    scheduler.scheduleJob(jobDetail, trigger)
    startCompleteQueryScheduler()
  }

  def startCompleteQueryScheduler(): Unit = if (resourceTypeRun.resourceTypeRef.doStartCompleteQuery) schedulerCompleteQuery.start()

  def stopCompleteQueryScheduler() = schedulerCompleteQuery.shutdown(true)

  def stopAndRemoveCompleteJob() = schedulerCompleteQuery.shutdown(false)

}
