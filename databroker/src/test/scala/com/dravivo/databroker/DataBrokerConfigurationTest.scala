/*
 * Checks the configuration's defaults, disabled with five consumer threads, and that one
 * configuration-updated event sets both.
 */
package com.dravivo.databroker

import com.dravivo.basis.event.EventConstants
import com.dravivo.runtime.InMemoryCore
import org.junit.jupiter.api.Assertions.{assertEquals, assertFalse, assertTrue}
import org.junit.jupiter.api.Test
import org.osgi.service.event.Event

import scala.jdk.CollectionConverters._

class DataBrokerConfigurationTest {
  @Test
  def startsDisabledWithFiveThreadsAndTakesBothSettingsFromAConfigurationEvent(): Unit = {
    val configuration = new DataBrokerConfiguration(new InMemoryCore)
    assertFalse(configuration.run)
    assertEquals(5, configuration.maxConsumerThreads)

    // Values arrive as text and are parsed to each setting's type, a boolean and an int.
    val settings = Map[String, AnyRef]("DATABROKER.ENABLED" -> "true", "DATABROKER.MaxConsumerThreads" -> "2")
    configuration.handleEvent(new Event(EventConstants.ConfigurationUpdatedTopic, settings.asJava))

    assertTrue(configuration.run)
    assertEquals(2, configuration.maxConsumerThreads)
  }
}
