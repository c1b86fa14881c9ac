/*
 * Reads conf/application.conf, relative to the working directory, once when the object is first
 * used, and exposes its sections and values. A missing required key throws during initialization;
 * only loadValuesLimit falls back to 0.
 */
package bus.main

import java.io.File
import com.typesafe.config.{ConfigException, ConfigFactory}
import play.api.{Configuration => PlayConfiguration}

object BusConfig {
  val separator = System.getProperty("file.separator")
  val config = ConfigFactory.parseFile(new File(s".${separator}conf${separator}application.conf"))

  val dslConfig = config.getConfig("dslConfig")

  val mongoDB = config.getConfig("mongoDB")

  val rabbitMQ = config.getConfig("rabbitMQ")

  val polarionAuthenticationServer = config.getString("polarionAuthenticationServer")
  val polarionAuthenticationRole = config.getString("polarionAuthenticationRole")

  val loadValuesLimit:Int = try {config.getInt("loadValuesLimit")} catch {
    case e:ConfigException.Missing => 0
  }

  val cnf = PlayConfiguration(config)
  val adapterConf = cnf.getConfig("adapter").getOrElse(PlayConfiguration.empty)
  /**
   * These are the immediate child key names under adapter; the set is empty when that section is
   * absent.
   */
  val adapterNames:Set[String] = adapterConf.subKeys
}
