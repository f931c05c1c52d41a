/*
 * Feeds the "orders" topic two ways: through the module's publisher, and through a raw string
 * producer that writes CloudEvents binary-mode headers by hand. It then checks which records the
 * handler gets, what the committed object holds, and which records land in the dead letter queue
 * with their data or header problems kept.
 */
package com.dravivo.databroker.services

import com.dravivo.databroker.TestApp
import com.dravivo.databroker.TestApp.context
import com.dravivo.databroker.TestApp.core
import com.dravivo.databroker.utils.ConfigurationProvider
import com.dravivo.databroker.utils.CoreProxyImpl
import com.dravivo.systemwideinterfaces.core.IDravivoObject
import org.apache.kafka.clients.producer.KafkaProducer
import org.apache.kafka.clients.producer.ProducerRecord
import org.apache.kafka.common.serialization.StringSerializer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.Date
import java.util.concurrent.TimeUnit

class SubscriptionServiceTest {
    /**
     * JUnit makes a new instance for each test by default, so every test repeats this registration
     * before it runs.
     */
    private val service = SubscriptionService.instantiateSubscriptionService(ConfigurationProvider(CoreProxyImpl), context, CoreProxyImpl)
        .also { it.registerSubscription("App.OrderPlaced", "App.OrderPlaced", "OrderPlaced", "App.HandleOrder", true) }

    /** Sends a record in CloudEvents' binary mode, with the given header values. */
    private fun sendRaw(data: String, vararg headers: Pair<String, String>) {
        // A plain string producer sends the JSON body as is, and the ce_ headers alone make it a
        // CloudEvent.
        KafkaProducer(mapOf<String, Any>("bootstrap.servers" to TestApp.broker), StringSerializer(), StringSerializer()).use {
            val record = ProducerRecord<String, String>("orders", data)
            // Header values are written as UTF-8 bytes, the default of toByteArray.
            headers.forEach { (key, value) -> record.headers().add(key, value.toByteArray()) }
            it.send(record).get()
        }
    }

    private fun handledOrder(): IDravivoObject = TestApp.handled.poll(60, TimeUnit.SECONDS) ?: throw AssertionError("no event handled")

    /**
     * Dead letter objects are matched by _id, which holds the ce_id header of the rejected record.
     */
    private fun deadLetter(id: String) = TestApp.waitFor("dead letter $id") {
        core.objects("BusinessEvents.DeadLetterQueue").firstOrNull { it.getValue<String>(context, "_id") == id }
    }

    @Test
    fun `events of the name become committed objects for the handler, others are skipped, bad data goes to the dead letter queue`() {
        // Sent to the same topic, but the subscription is for OrderPlaced only, so this one is
        // skipped.
        TestApp.publish(1, "Skipped", eventName = "OrderCancelled")
        TestApp.publish(2, "Grace")
        // A string where Number is expected sends the record to the dead letter queue, and the raw
        // data is kept.
        sendRaw("""{"Number":"two"}""", "ce_specversion" to "1.0", "ce_id" to "bad-data", "ce_source" to "/shop", "ce_type" to "OrderPlaced")
        // An extra Line field also sends the record to the dead letter queue, with the raw data
        // kept.
        sendRaw("""{"Number":5,"Line":7}""", "ce_specversion" to "1.0", "ce_id" to "autonumber", "ce_source" to "/shop", "ce_type" to "OrderPlaced")

        // Only Grace reaches the handler; the check at the end of this test confirms that nothing
        // else did.
        val order = handledOrder()
        assertEquals("Grace", order.getValue<String>(context, "Customer"))
        assertEquals(2, order.getValue<Int>(context, "Number"))
        assertEquals("OrderPlaced", order.getValue<String>(context, "EventName"))
        // EventId and PublishedTimestamp are filled from the CloudEvent, not from the published
        // data.
        assertNotNull(order.getValue<String>(context, "EventId"))
        assertTrue(order.getValue<Any>(context, "PublishedTimestamp") is Date)
        // The handler receives an object that is already committed among the App.OrderReceived
        // objects.
        assertTrue(core.objects("App.OrderReceived").contains(order))
        assertTrue(deadLetter("bad-data").getValue<String>(context, "data").contains("two"))
        assertTrue(deadLetter("autonumber").getValue<String>(context, "data").contains("Line"))
        assertTrue(TestApp.handled.isEmpty())
    }

    @Test
    fun `spec version 1_0_1 is read as 1_0, and a corrupt or missing source sends the event to the dead letter queue`() {
        // An unsupported 1.0.1 spec version is read as 1.0, so this record is handled normally.
        sendRaw("""{"Number":3}""", "ce_specversion" to "1.0.1", "ce_id" to "legacy", "ce_source" to "/shop", "ce_type" to "OrderPlaced")
        // A source that is not a URI is kept in otherHeaders as corruptedsource.
        sendRaw("""{"Number":4}""", "ce_specversion" to "1.0", "ce_id" to "corrupt", "ce_source" to "not a uri", "ce_type" to "OrderPlaced")
        sendRaw("""{"Number":5}""", "ce_specversion" to "1.0", "ce_id" to "no-source", "ce_type" to "OrderPlaced")
        // Without a source, an unreadable time is kept as corruptedtime.
        sendRaw("""{"Number":6}""", "ce_specversion" to "1.0", "ce_id" to "no-source-bad-time", "ce_type" to "OrderPlaced", "ce_time" to "noon")

        // Of the four records, only the legacy one is handled.
        assertEquals("legacy", handledOrder().getValue<String>(context, "EventId"))
        assertTrue(deadLetter("corrupt").getValue<String>(context, "otherHeaders").contains("corruptedsource=not a uri"))
        assertTrue(deadLetter("no-source").getValue<String>(context, "data").contains("5"))
        assertTrue(deadLetter("no-source-bad-time").getValue<String>(context, "otherHeaders").contains("corruptedtime=noon"))
    }

    @Test
    fun `a handler must take exactly one parameter`() {
        // The handler takes two parameters, where registration requires exactly one.
        core.registerMicroflow("App.HandleTwo", mapOf("a" to "App.OrderReceived", "b" to "App.OrderReceived")) { }
        assertThrows(RuntimeException::class.java) {
            service.registerSubscription("App.OrderPlaced", "App.OrderPlaced", "OrderPlaced", "App.HandleTwo", true)
        }
    }
}
