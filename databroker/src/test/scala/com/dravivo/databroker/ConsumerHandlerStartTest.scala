/*
 * Checks that the before-running event registers one consumer for the service, even with zero
 * threads allowed, and none when disabled. Only the enabled host with threads consumes.
 */
package com.dravivo.databroker

import com.dravivo.databroker.DataBrokerHost.{send, waitFor}
import org.junit.jupiter.api.Assertions.{assertEquals, assertTrue}
import org.junit.jupiter.api.Test

class ConsumerHandlerStartTest {
  @Test
  def beforeRunningStartsAConsumerPerServiceUpToMaxConsumerThreadsAndNothingWhenDisabled(): Unit = {
    val disabled, limited, running = new DataBrokerHost
    assertTrue(disabled.start(enabled = false).consumers.isEmpty)
    assertEquals(1, limited.start(maxConsumerThreads = 0).consumers.size)
    assertEquals(1, running.start().consumers.size)

    send(1, Some(("Chair", "49.90", 12)))
    waitFor("the running app's product")(running.products.contains(1))
    // Gives the other two hosts time to consume, had they been going to.
    Thread.sleep(2000)
    assertTrue(limited.products.isEmpty)
    assertTrue(disabled.products.isEmpty)
  }
}
