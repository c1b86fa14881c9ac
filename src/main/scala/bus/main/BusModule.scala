package bus.main

import com.google.inject.AbstractModule
import bus.run.BusInstance
import play.api.{ Configuration, Environment }

class BusModule(env: Environment, cnf: Configuration) extends AbstractModule {
  override def configure() = {
    // Eager singleton, so the bus is built at startup rather than on first injection.
    bind(classOf[BusInstance]).to(classOf[BusApp]).asEagerSingleton()
    // Eager, so its stop hook is registered at startup and stops the bus on shutdown.
    bind(classOf[BusLifecycle]).asEagerSingleton()
  }
}
