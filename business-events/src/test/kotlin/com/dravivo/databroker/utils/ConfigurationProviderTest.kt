/*
 * Tests ConfigurationProvider on its own in-memory core with only the BusinessEvents model. The
 * init block blanks the main constants, so each test sets only the constants it needs. The tests
 * cover the order in which the producer topic is chosen, the rejection of a blank ServerUrl, and
 * the SSL properties built from truststore constants.
 */
package com.dravivo.databroker.utils

import com.dravivo.databroker.utils.exceptions.ConfigurationException
import com.dravivo.runtime.InMemoryCore
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

class ConfigurationProviderTest {
    private val core = InMemoryCore().load("BusinessEvents.json")

    init {
        // CoreProxyImpl is pointed at this test's core before any ConfigurationProvider reads
        // constants through it.
        CoreProxyImpl.initialize(core, null, null, null, core.metrics, null)
        // JUnit makes a new instance for each test, so these blanks are reset before every test.
        listOf("ServerUrl", "ChannelName", "EventBrokerSpace", "ClientConfiguration")
            .forEach { core.setConstant("BusinessEvents.$it", "") }
    }

    private fun producerTopic() = ConfigurationProvider(CoreProxyImpl).getProducerTopicName("OrderPlaced", "orders").topic

    @Test
    fun `the producer topic comes from ChannelName, then EventBrokerSpace, then a version-1 ClientConfiguration`() {
        // With only ChannelName set, the topic is that constant's value.
        core.setConstant("BusinessEvents.ChannelName", "orders-topic")
        assertEquals("orders-topic", producerTopic())

        core.setConstant("BusinessEvents.EventBrokerSpace", "dev")
        // Adding EventBrokerSpace "dev" gives "businessevents.orders.dev", built from the channel
        // argument "orders", not from ChannelName.
        assertEquals("businessevents.orders.dev", producerTopic())

        core.setConstant(
            "BusinessEvents.ClientConfiguration",
            """{"version":"1.0.0","publish":{"events":[{"eventName":"OrderPlaced","channel":"orders","topic":"mapped-topic"}]}}"""
        )
        // A version-1 ClientConfiguration entry for OrderPlaced on channel "orders" overrides both
        // constants.
        assertEquals("mapped-topic", producerTopic())
    }

    @Test
    fun `a blank ServerUrl is refused`() {
        // Spaces alone count as blank.
        core.setConstant("BusinessEvents.ServerUrl", "  ")
        assertThrows(ConfigurationException::class.java) { ConfigurationProvider(CoreProxyImpl).getProperties() }
    }

    @Test
    fun `with a truststore the broker's host name is still verified`() {
        core.setConstant("BusinessEvents.ServerUrl", "broker:9093")
        core.setConstant("BusinessEvents.TruststoreLocation", "/certs/truststore.jks")
        core.setConstant("BusinessEvents.TruststorePassword", "changeit")
        val properties = ConfigurationProvider(CoreProxyImpl).getProperties()

        assertEquals("/certs/truststore.jks", properties["ssl.truststore.location"])
        // "https" is Kafka's setting that turns on host name verification against the broker
        // certificate.
        assertEquals("https", properties["ssl.endpoint.identification.algorithm"])
    }
}
