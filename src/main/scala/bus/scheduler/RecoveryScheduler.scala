/*
 * Runs a Quartz job every 30 seconds that calls recoveryMessage on the held Normalized.
 * configureScheduler puts this instance into the job data map under "self". Quartz builds a new
 * RecoveryScheduler for each firing, so execute fetches the configured instance from that map, and
 * normalized must be set on it before the first firing.
 */
package bus.scheduler

import java.util.Properties

import bus.run.Normalized
import org.quartz._
import org.quartz.impl.StdSchedulerFactory
import play.api.Logger

/**
 * Quartz job that periodically asks the normalized layer to send a recovery message.
 */
class RecoveryScheduler extends Job {

  var prop = new Properties()
  // A single worker thread means overlapping firings run one after another rather than in
  // parallel.
  prop.setProperty("org.quartz.threadPool.threadCount", "1")
  prop.setProperty("org.quartz.scheduler.classLoadHelper.class", "org.quartz.simpl.CascadingClassLoadHelper")

  val identityName: String = "endpointrecovery-job"
  var normalized: Normalized = null

  val factory = new StdSchedulerFactory()
  factory.initialize(prop)

  val scheduler = factory.getScheduler()

  def scheduledFce(): Unit = {
    normalized.recoveryMessage()
  }

  @throws(classOf[JobExecutionException])
  def execute(context: JobExecutionContext): Unit = {
    Logger.debug("scheduled job " + identityName + " has started")
    // The instance Quartz created for this firing has normalized still null, so the call must go
    // to the configured instance.
    val self = context.getMergedJobDataMap().get("self").asInstanceOf[RecoveryScheduler]

    self.scheduledFce()
  }

  def configureScheduler(): Unit = {
    val jobDataMap = new JobDataMap()
    jobDataMap.put("self", this)

    val jobDetail = JobBuilder.newJob(classOf[RecoveryScheduler]).withIdentity(this.identityName, "observer").usingJobData(jobDataMap).build()
    // The cron expression fires at seconds 0 and 30 of every minute.
    val trigger = TriggerBuilder.newTrigger().withIdentity(this.identityName).withSchedule(CronScheduleBuilder.cronSchedule("0/30 * * * * ?")).build()

    scheduler.scheduleJob(jobDetail, trigger)
    Logger.debug("scheduler: " + this.identityName + " configured")

    this.startObserving()
  }

  def startObserving(): Unit = {
    scheduler.start()
    Logger.debug("scheduler: " + this.identityName + " started")
  }

  def stopAndRemoveJob(): Unit = {
    // Passing false returns without waiting for a running job to finish.
    this.scheduler.shutdown(false)
  }
}
