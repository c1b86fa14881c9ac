/*
 * Checks that the application starts the bus and that the same bus object reports "stopped" once
 * the application shuts down.
 */
package bus.main

import bus.TestSupport._
import org.junit.Assert._
import org.junit.Test

class BusLifecycleTest {

  @Test def busStartsWithTheApplicationAndStopsOnShutdown(): Unit = {
    startApp()
    val started = bus
    assertEquals("running", started.state)
    stopApp()
    assertEquals("stopped", started.state)
  }
}
