/*
 * Registers a Play shutdown hook that stops the bus instance asynchronously on the default
 * execution context.
 */
package bus.main

import play.api.inject.ApplicationLifecycle
import bus.run.BusInstance
import com.google.inject.Inject
import scala.concurrent.Future
import play.api.libs.concurrent.Execution.Implicits.defaultContext

class BusLifecycle @Inject() (
  applicationLifecycle: ApplicationLifecycle,
  bus: BusInstance
) {
  applicationLifecycle.addStopHook { () => Future(bus.stop())  }
}
