/*
 * Runs a periodic check of the connection to the event broker and records the result as a status
 * code through EventRateMetricsService. init reads the configuration, schedules generateHeartbeat
 * on a single-thread executor and builds a Kafka producer once. The two app methods then set flags
 * that decide which check applies. Each run reports not enabled when the server URL is missing.
 * Otherwise it inspects the subscribers' connection-count metrics, or else sends a ping record to
 * a dedicated topic and waits for it to be acknowledged.
 */
package com.dravivo.databroker.services

import com.dravivo.databroker.factories.HeartbeatKafkaProducerFactoryImpl
import com.dravivo.databroker.utils.ConfigurationProvider
import com.dravivo.databroker.utils.exceptions.ConfigurationException
import com.dravivo.logging.ILogNode
import com.dravivo.logging.LogLevel
import io.cloudevents.CloudEvent
import io.cloudevents.core.builder.CloudEventBuilder
import kotlinx.serialization.json.Json
import org.apache.kafka.clients.producer.Producer
import org.apache.kafka.clients.producer.ProducerRecord
import org.apache.kafka.common.Metric
import java.net.URI
import java.time.OffsetDateTime
import java.util.ArrayList
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * Status codes passed to recordHeartbeat: connected, broker unreachable, and broker not configured
 * because the server URL is missing.
 */
private const val CONNECTION_STATUS_CONNECTED = 1

private const val CONNECTION_STATUS_NOT_CONNECTED = -1

private const val CONNECTION_STATUS_NOT_ENABLED = -2

object HeartbeatService {
    private const val HEARTBEAT_FREQUENCY: Long = 60

    private const val HEARTBEAT_TOPIC = "_mx_heartbeat_producer_connection"

    /**
     * Stays false until init runs, so calls to the app methods made before init are ignored.
     */
    private var heartbeatEnabled = false

    private var pulseThread: ScheduledExecutorService? = null

    private var logNode: ILogNode? = null

    /**
     * Publish and subscribe flags set by the app methods; the code here only ever sets them to
     * true and never clears them.
     */
    private val businessEventsOperations: BusinessEventsOperations = BusinessEventsOperations(false, false)

    /**
     * Set when getServerUrl throws ConfigurationException during init; from then on every run
     * reports the not-enabled status.
     */
    private var isServerUrlEmpty = false

    private var kafkaProducer: Producer<String, CloudEvent>? = null

    fun init(
        configurationProvider: ConfigurationProvider,
        logNode: ILogNode,
    ) {
        heartbeatEnabled = configurationProvider.isHeartbeatEnabled()
        this.logNode = logNode
        synchronized(this) {
            if (heartbeatEnabled) {
                logNode.log(LogLevel.TRACE, "Heartbeat check has been enabled")
                try {
                    // Called only to detect a missing URL; the returned value is discarded.
                    configurationProvider.getServerUrl()
                } catch (exception: ConfigurationException) {
                    isServerUrlEmpty = true
                }
                // This is a single thread, so heartbeats never overlap. The first run is after 10
                // seconds, then one every 60 seconds. An exception escaping a run cancels all
                // later runs.
                // A later init replaces the pool, so only one heartbeat loop runs.
                pulseThread?.shutdown()
                pulseThread = Executors.newScheduledThreadPool(1)
                pulseThread?.scheduleAtFixedRate(
                    this::generateHeartbeat,
                    10L,
                    HEARTBEAT_FREQUENCY,
                    TimeUnit.SECONDS,
                )
                // Only the first enabled init builds the producer; later calls keep the existing
                // one even if they pass a different provider.
                if (kafkaProducer == null) {
                    kafkaProducer = HeartbeatKafkaProducerFactoryImpl.create(configurationProvider)
                }
            } else {
                logNode.log(LogLevel.TRACE, "Heartbeat check has been disabled")
            }
        }
    }

    fun appPublishesBusinessEvents() {
        // Ignored while heartbeats are disabled, so the publish check never activates without a
        // schedule behind it.
        if (heartbeatEnabled) {
            businessEventsOperations.publish = true
        }
    }

    fun appHasSubscribedToBusinessEvents() {
        if (heartbeatEnabled) {
            businessEventsOperations.subscribe = true
        }
    }

    /**
     * Picks one check per run in a fixed order: missing URL, then subscribe, then publish. An app
     * that both publishes and subscribes is therefore checked only through its consumer metrics
     * and never sends a ping.
     */
    private fun generateHeartbeat() {
        // A later init with heartbeats disabled leaves the old executor running, so its next run
        // reaches this throw and the schedule ends there.
        if (!heartbeatEnabled) {
            throw java.lang.RuntimeException(
                "Generate heartbeat call made without setting the EnableHeartbeat constant",
            )
        }
        if (isServerUrlEmpty) {
            logNode?.log(
                LogLevel.ERROR,
                "Heartbeat check unsuccessful. Event Broker is not enabled as ServerUrl is empty.",
            )
            EventRateMetricsService.recordHeartbeat(CONNECTION_STATUS_NOT_ENABLED)
        } else if (businessEventsOperations.subscribe) {
            val notConnectionCounts = ArrayList<Metric>()
            val consumersMetrics = SubscriptionService.instance?.getConsumersMetrics()
            // A consumer with a connection count below 2 is treated as not connected
            consumersMetrics?.forEach { metrics ->
                notConnectionCounts.addAll(
                    metrics.values.stream().filter { metric ->
                        (
                            (metric.metricName().name() == "connection-count") &&
                                ((metric.metricValue() as Double) < 2)
                        )
                    }.toList(),
                )
            }
            if (notConnectionCounts.size > 0) {
                // The numerator counts failing metrics and the denominator counts consumers. With
                // three consumers, one of which reports a connection count of 1.0, the message
                // reads 1/3 subscribers are unable to consume events.
                logNode?.log(
                    LogLevel.ERROR,
                    """Heartbeat check unsuccessful. App is not connected to Event Broker. 
                            |${notConnectionCounts.size}/${consumersMetrics?.size
                    } subscribers are unable to consume events""".trimMargin(),
                )
                EventRateMetricsService.recordHeartbeat(CONNECTION_STATUS_NOT_CONNECTED)
            } else {
                logNode?.log(
                    LogLevel.DEBUG,
                    "Heartbeat check successful. App is connected to Event Broker.",
                )
                EventRateMetricsService.recordHeartbeat(CONNECTION_STATUS_CONNECTED)
            }
        } else if (businessEventsOperations.publish) {
            try {
                // The payload serializes to {"message":"ping"} and is attached as JSON bytes, with
                // a fresh random id and a fixed source, type and subject.
                val eventPayload = HeartbeatProducerEvent("ping")
                val cloudEvent: CloudEvent =
                    CloudEventBuilder.v1().withId(UUID.randomUUID().toString()).withData(
                        "application/json",
                        Json.encodeToString<HeartbeatProducerEvent>(
                            HeartbeatProducerEvent.serializer(),
                            eventPayload,
                        ).toByteArray(),
                    ).withSource(URI("/heartbeat-service")).withTime(OffsetDateTime.now()).withType(
                        "heartbeat",
                    ).withSubject("heartbeat").build()
                // The event id also serves as the record key on the heartbeat topic.
                val producerRecord =
                    ProducerRecord<String, CloudEvent>(
                        HEARTBEAT_TOPIC,
                        cloudEvent.id,
                        cloudEvent,
                    )
                // get blocks this run until the broker acknowledges the send, so a failed delivery
                // surfaces here as an exception and is handled by the catch below.
                kafkaProducer?.send(producerRecord)?.get()
                logNode?.log(
                    LogLevel.DEBUG,
                    "Heartbeat check successful. App is connected to Event Broker.",
                )
                EventRateMetricsService.recordHeartbeat(CONNECTION_STATUS_CONNECTED)
            } catch (exception: Exception) {
                // Any exception from building or sending the ping is reported as not connected
                // instead of escaping, so the schedule keeps running.
                logNode?.log(
                    LogLevel.ERROR,
                    """Heartbeat check unsuccessful. App is not connected to Event Broker.
Publishers are unable to publish events""",
                )
                EventRateMetricsService.recordHeartbeat(CONNECTION_STATUS_NOT_CONNECTED)
            }
        } else {
            // Neither app method has been called, so no check is performed and no status is
            // recorded.
            logNode?.log(LogLevel.TRACE, "App does not perform any Business Events operations")
        }
    }
}
