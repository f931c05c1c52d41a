/*
 * Runs one shared setup, then checks what the background services report afterwards. The setup
 * sets the constants and a version-1 client configuration, registers a handler for OrderPlaced and
 * publishes two events. It then blocks until the handler has run once. The tests poll the log
 * lines and the metrics registry of the in-memory core, because summaries and counters show up
 * later than the handled event.
 */
package com.dravivo.databroker.services

import com.dravivo.databroker.TestApp
import com.dravivo.databroker.TestApp.core
import com.dravivo.databroker.utils.ConfigurationProvider
import com.dravivo.databroker.utils.CoreProxyImpl
import com.dravivo.metrics.Counter
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import java.util.concurrent.TimeUnit

/** One app publishes an event that it handles and one that it skips, with summaries every 2 seconds and metrics on. */
class BackgroundServicesTest {
    companion object {
        @JvmStatic
        @BeforeAll
        fun publishAndHandle() {
            core.setConstant("BusinessEvents.SummaryLogIntervalSeconds", 2)
            core.setConstant("BusinessEvents.GenerateMetrics", true)
            // OrderPlaced and OrderCancelled share channel App.OrderPlaced and topic "orders", so
            // the subscriber also receives OrderCancelled and skips it. OrderShipped has only a
            // partialTopic, and the test expects that to be reported as unpublishable.
            core.setConstant(
                "BusinessEvents.ClientConfiguration",
                """{"version":"1.0.0","publish":{"events":[
                    {"eventName":"OrderPlaced","channel":"App.OrderPlaced","topic":"orders"},
                    {"eventName":"OrderCancelled","channel":"App.OrderPlaced","topic":"orders"},
                    {"eventName":"OrderShipped","channel":"shipping","partialTopic":"shipments"}]},
                   "subscribe":{"events":[{"eventName":"OrderPlaced","channel":"App.OrderPlaced","topic":"orders"}]}}"""
            )
            SubscriptionService.instantiateSubscriptionService(ConfigurationProvider(CoreProxyImpl), TestApp.context, CoreProxyImpl)
                .registerSubscription("App.OrderPlaced", "App.OrderPlaced", "OrderPlaced", "App.HandleOrder", true)
            TestApp.publish(1, "Ada")
            TestApp.publish(2, "Skipped", eventName = "OrderCancelled")
            // The handler queue receives only OrderPlaced, so once it yields the first event, the
            // skipped one has at least been sent. A null after 60 seconds fails the setup.
            TestApp.handled.poll(60, TimeUnit.SECONDS) ?: throw AssertionError("no event handled")
        }

        /**
         * Waits up to 60 seconds for any log line containing the text, and fails with that text if
         * none appears.
         */
        private fun logged(text: String) = TestApp.waitFor(text) { core.logLines.firstOrNull { it.contains(text) } }

        /**
         * The counter must carry exactly these tags; waitFor retries while find still returns
         * null.
         */
        private fun count(name: String, vararg tags: Pair<String, String>) =
            TestApp.waitFor("counter $name ${tags.toList()}") { core.metrics.find(name, tags.toMap()) as Counter? }.count
    }

    @Test
    fun `the summaries name the published, triggered and skipped events with their counts, and partial topics are reported`() {
        logged("Published OrderPlaced 1 time (service: App.OrderPlaced)")
        logged("Event OrderPlaced triggered 1 time (service: App.OrderPlaced / handler: App.HandleOrder)")
        // The skipped-event summary is one line, with the event on a tab-indented second line.
        logged("Some events were received but didn't trigger a microflow:\n\tEvent OrderCancelled (service: App.OrderPlaced)")
        // This line comes from the OrderShipped entry that has a partialTopic but no topic.
        logged("The event OrderShipped could not be published.")
    }

    @Test
    fun `published and consumed events are counted by topic, event name and service, and by event rate`() {
        val tags = arrayOf("topic" to "orders", "event_name" to "OrderPlaced", "service" to "App.OrderPlaced")
        assertEquals(1, count("dnl_connectors_db_published_business_event", *tags))
        assertEquals(1, count("dnl_connectors_db_consumed_business_event", *tags))

        val rate = arrayOf("event_name" to "OrderCancelled", "service" to "App.OrderPlaced")
        // The event-rate counter also counts the skipped OrderCancelled event: once published and
        // once consumed, even though no handler ran.
        assertEquals(1, count("event_broker_module_event_rate", *rate, "operation_type" to "published"))
        assertEquals(1, count("event_broker_module_event_rate", *rate, "operation_type" to "consumed"))
    }
}
