package com.dravivo.databroker

import com.dravivo.databroker.services.ProducerService
import com.dravivo.databroker.utils.ConfigurationProvider
import com.dravivo.databroker.utils.CoreProxyImpl
import com.dravivo.runtime.InMemoryCore
import com.dravivo.systemwideinterfaces.core.IDravivoObject
import io.cloudevents.CloudEvent
import io.cloudevents.kafka.CloudEventDeserializer
import io.github.embeddedkafka.EmbeddedKafka
import io.github.embeddedkafka.EmbeddedKafkaConfig
import org.apache.kafka.clients.consumer.KafkaConsumer
import org.apache.kafka.common.serialization.StringDeserializer
import java.math.BigDecimal
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue

/**
 * The host's part for a test class (each runs in its own JVM): a real Kafka broker in-process on a free
 * port, the stand-in runtime with the module's model and a small app model, and one handler microflow.
 */
object TestApp {
    private val noProperties = EmbeddedKafkaConfig.`apply$default$3`()
    val broker = "localhost:" + EmbeddedKafka.start(EmbeddedKafkaConfig.apply(0, 0, noProperties, noProperties, noProperties)).config().kafkaPort()
    val core: InMemoryCore = InMemoryCore().load("BusinessEvents.json").load("App.json")
    val context = core.createSystemContext()
    val handled = LinkedBlockingQueue<IDravivoObject>()

    init {
        Runtime.getRuntime().addShutdownHook(Thread { EmbeddedKafka.stop() })
        core.setConstant("BusinessEvents.ServerUrl", broker)
        core.setConstant("BusinessEvents.ChannelName", "orders")
        CoreProxyImpl.initialize(core, null, null, null, core.metrics, null)
        core.registerMicroflow("App.HandleOrder", mapOf("order" to "App.OrderReceived")) { handled.add(it["order"] as IDravivoObject) }
    }

    fun publish(number: Int, customer: String, eventName: String = "OrderPlaced") {
        val order = core.instantiate(context, "App.OrderPlaced")
        order.setValue(context, "Number", number)
        order.setValue(context, "Customer", customer)
        order.setValue(context, "Total", BigDecimal("12.50"))
        order.setValue(context, "EventName", eventName)
        ProducerService(ConfigurationProvider(CoreProxyImpl), CoreProxyImpl).schedulePublish(order, context)
    }

    /** The first event on the topic, read as a CloudEvent by a group of the test's own. */
    fun firstEvent(topic: String): CloudEvent {
        val consumer = KafkaConsumer(
            mapOf<String, Any>("bootstrap.servers" to broker, "group.id" to "test-reader", "auto.offset.reset" to "earliest"),
            StringDeserializer(), CloudEventDeserializer()
        )
        consumer.subscribe(listOf(topic))
        return consumer.use { waitFor("an event on $topic") { consumer.poll(Duration.ofMillis(500)).firstOrNull()?.value() } }
    }

    /** Polls until probe gives a value, for at most 60 seconds. */
    fun <T> waitFor(what: String, probe: () -> T?): T {
        val end = System.currentTimeMillis() + 60_000
        while (System.currentTimeMillis() < end) {
            probe()?.let { return it }
            Thread.sleep(200)
        }
        throw AssertionError("Timed out waiting for $what")
    }
}
