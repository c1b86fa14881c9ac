/*
 * Binds one named EndpointAPI implementation for each key under the adapter configuration section,
 * loading the class whose name is that key's value. With no adapter section, nothing is bound.
 */
package bus.main

import bus.api.EndpointAPI
import play.api.{ Configuration, Environment }
import com.google.inject.AbstractModule
import com.google.inject.name.Names.named

class EndpointsModule(
  env:  Environment,
  cnf:  Configuration
) extends AbstractModule {
  override def configure() = {
    val adapterConf = cnf.getConfig("adapter").getOrElse(Configuration.empty)
    val adapterNames = adapterConf.subKeys
    adapterNames.foreach { name =>
      val bindingClassName = adapterConf.getString(name).get
      val bindingClass = env.classLoader.loadClass(bindingClassName).asSubclass(classOf[EndpointAPI])
      bind(classOf[EndpointAPI]).annotatedWith(named(name)).to(bindingClass)
    }
  }
}
