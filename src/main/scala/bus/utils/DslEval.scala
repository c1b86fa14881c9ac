/*
 * Builds a Configuration by reading a Scala DSL script from ./dsl/<configName>.scala and running
 * it in the JSR-223 Scala engine. The script's last expression must be a DslConfiguration, or the
 * cast throws.
 */
package bus.utils

import bus.run.BusInstance
import scala.tools.nsc.interpreter._
import scala.io.Source
import bus.dsl.DslConfiguration
import bus.models.Configuration
import javax.script.ScriptEngineManager

trait DslEval {
  this: BusInstance =>

  def sourceCodeDslFile(configName: String): String = {
    val source = Source.fromFile("./dsl/" + configName + ".scala")
    try source.getLines.mkString("\n") finally source.close()
  }

  def eval(configName: String): Configuration = {
    val engine = new ScriptEngineManager().getEngineByName("scala").asInstanceOf[IMain]
    // This lets the script compile against the application's classes on the Java classpath.
    engine.settings.usejavacp.value = true
    
    val sourceCode = sourceCodeDslFile(configName)
    val result = engine.eval(sourceCode)
    result.asInstanceOf[DslConfiguration].configuration
  }
}
