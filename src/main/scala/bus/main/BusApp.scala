/*
 * Runs as the injector-managed bus. It gathers the active configurations, adds one evaluated from
 * a DSL file when that is configured, and builds a runnable adapter for each endpoint. Three
 * endpoint types map to built-in adapters. Any other type is matched to an EndpointAPI binding
 * whose Named value equals it; the injector creates that instance and a GenericEndpointHandler
 * wraps it.
 */
package bus.main

import bus.api.EndpointAPI
import bus.endpoints2.{JavaExampleAdapter, PolarionAdapter, TfsWSAdapter}
import bus.endpoints3.GenericEndpointHandler
import bus.models.{Configuration, Endpoint, ResourceType}
import bus.run.{BusInstance, EndpointRun, EndpointRunAdapterForJava}
import bus.storage.{ConfigurationsStorage, ResourceTypesStorage}
import com.google.inject.name.Named
import com.google.inject.{Binding, Inject, Injector, Singleton, TypeLiteral}
import play.api.{Logger => log}

@Singleton
class BusApp @Inject()(injector: Injector) extends BusInstance {
  implicit val bus:BusInstance = this

  //Interface
  def loadConfigurations: List[Configuration] = {
    log.info("load configurations")
    val configs = ConfigurationsStorage.findActive

    // Without a dslfile key, only the stored active configurations are returned.
    if(BusConfig.dslConfig.hasPath("dslfile")) {
      //Dsl config
      val dslConfig = eval(BusConfig.dslConfig.getString("dslfile"))
      configs :+ dslConfig
    } else {
      configs
    }
  }

  // stored configurations and the DSL one, which has no id
  override def loadAllConfigurations: List[Configuration] = ConfigurationsStorage.findAll ++ activeConfigs.filter(_.id.isEmpty)

  lazy val apiAdaptersBindings:List[Binding[EndpointAPI]] =
    // After toArray, the Java list from findBindingsByType no longer carries its element type, so
    // each element is cast back to an EndpointAPI binding.
    injector.findBindingsByType[EndpointAPI](TypeLiteral.get(classOf[EndpointAPI])).toArray().toList.map(_.asInstanceOf[Binding[EndpointAPI]])

  def bindingForModuleName(moduleName:String):Option[Binding[EndpointAPI]]  = {
    // Compares the Named value on each binding key; when names are duplicated, the first binding
    // wins.
    apiAdaptersBindings.find(_.getKey.getAnnotation.asInstanceOf[Named].value() == moduleName)
  }

  //Run Endpoints
  override def createEndpointInstance(endpointConf: Endpoint): EndpointRun = endpointConf.endpointType match {
    //Native Scala Adapters
    case "polarionws" => new PolarionAdapter(this, endpointConf)
    case "tfsws" => new TfsWSAdapter(this, endpointConf)
    case "javaExample" => new EndpointRunAdapterForJava(this, endpointConf, classOf[JavaExampleAdapter].getName)

    //Adapters bound by name in the injector
    case moduleName:String => {
      // An endpoint type with no matching binding makes endpoint creation fail with
      // NoSuchElementException.
      val binding = bindingForModuleName(moduleName).getOrElse(throw new NoSuchElementException(s"Endpoint: Adapter $moduleName not found"))
      val endpointApi = injector.getInstance(binding.getKey)
      // The endpoint is set on the injected instance before the handler wraps it.
      endpointApi.setEndpoint(endpointConf)
      new GenericEndpointHandler(this, endpointConf, endpointApi)
    }
  }

  //Used
  def usedResourceTypes(configs:List[Configuration]): List[ResourceType] = {
    val usedRTUris = Configuration.usedResourceTypeUris(configs)
    ResourceTypesStorage.findAll.filter(x => usedRTUris.contains(x.resourceTypeUri))
  }

  def endpoints(): List[Endpoint] = activeConfigs.flatMap(_.endpoints)

  def loadedAdapters = apiAdaptersBindings.map(_.getKey.getAnnotation.asInstanceOf[Named].value())

  //Start at the end to be sure everything is initialized
  start()
}
