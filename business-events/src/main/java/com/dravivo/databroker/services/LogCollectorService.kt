package com.dravivo.databroker.services

import com.dravivo.databroker.model.ConsumerConfig
import com.dravivo.databroker.utils.ConsumerLogCollector
import com.dravivo.databroker.utils.LogEvent
import com.dravivo.databroker.utils.LogEventWithOperation
import com.dravivo.databroker.utils.MxExtension
import com.dravivo.databroker.utils.OperationType
import com.dravivo.databroker.utils.ProducerLogCollector
import com.dravivo.databroker.utils.asLogEvent
import com.dravivo.logging.ILogNode
import com.dravivo.logging.LogLevel
import io.cloudevents.CloudEvent
import org.apache.kafka.clients.producer.ProducerRecord
import java.util.Collections
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/**
 * Process-wide singleton. The collectors are swapped for fresh ones each interval, so every
 * summary covers one window.
 */
object LogCollectorService {

    private var logNode: ILogNode? = null
    private val subscriptions: MutableSet<LogEvent> = Collections.synchronizedSet(mutableSetOf()) // can be modified through multiple threads
    private val eventsWithPartialTopics: MutableSet<LogEventWithOperation> = Collections.synchronizedSet(mutableSetOf()) // can be modified through multiple threads

    /**
     * Zero keeps the service inactive until init sets a positive interval. The collectors built
     * below are placeholders that init replaces.
     */
    private var interval: Long = 0L // set to 0 for default values at startup
    private var logExecutor: ScheduledExecutorService? = null
    private val producerLogCollector = AtomicReference(ProducerLogCollector(interval))
    private val consumerLogCollector = AtomicReference(ConsumerLogCollector(interval))

    /**
     * Only the first call takes effect; later calls are ignored because logNode is already set. A
     * positive interval, in seconds, starts periodic summaries. Zero or less leaves the logAs*
     * methods as no-ops.
     */
    fun init(interval: Long, logNode: ILogNode) {
        synchronized(this) {
            if (this.logNode == null) {
                this.interval = interval
                this.logNode = logNode
                if (this.isActive()) {
                    logExecutor = Executors.newScheduledThreadPool(1)
                    producerLogCollector.set(ProducerLogCollector(this.interval))
                    consumerLogCollector.set(ConsumerLogCollector(this.interval))
                    // The first summary comes after one full interval. A single thread means
                    // summaries never overlap.
                    logExecutor?.scheduleAtFixedRate({ printLogSummary() }, interval, interval, TimeUnit.SECONDS)
                }
            }
        }
    }

    fun addSubscription(logEvent: LogEvent) {
        // Locks the set so that adding and the iteration in logSubscriptions happen as one step. A
        // duplicate subscription adds nothing and logs nothing.
        synchronized(subscriptions) {
            val result = subscriptions.add(logEvent)
            if (result) {
                // Before init the subscription is still recorded, but nothing is logged.
                logNode?.let { logSubscriptions(it, logEvent.eventName) }
            }
        }
    }

    private fun logEventWithOperationToMessage(event: LogEventWithOperation): String {
        val eventDesc =
            if (event.serviceName == "")
                event.eventName
            else
                event.serviceName + "." + event.eventName

        // Every operation type other than published reads as "consumed".
        val operationDesc =
            if (event.operationType == OperationType.published)
                "published"
            else
                "consumed"

        return "The event $eventDesc could not be $operationDesc. Make sure the app where the event is defined is deployed and started in this space, after that restart this app."
    }

    /**
     * The set makes repeated reports of one event appear once per summary. Entries are never
     * removed, so they repeat every interval.
     */
    private fun logPartialTopicErrorRecuring(event: LogEventWithOperation) {
        synchronized(eventsWithPartialTopics) {
            eventsWithPartialTopics.add(event)
        }
    }
    /**
     * Logged at once, whatever the interval, and dropped if init has not run yet.
     */
    fun logPartialTopicProducerErrorOnce(serviceName: String, eventName: String) {
        val errorMessage = logEventWithOperationToMessage(LogEventWithOperation(serviceName, eventName, OperationType.published))
        logNode?.let { it.log(LogLevel.ERROR, errorMessage) }
    }

    fun logPartialTopicProducerErrorRecuring(serviceName: String, eventName: String) {
        logPartialTopicErrorRecuring(LogEventWithOperation(serviceName, eventName, OperationType.published))
    }

    fun logPartialTopicConsumerErrorOnce(serviceName: String, eventName: String) {
        val errorMessage = logEventWithOperationToMessage(LogEventWithOperation(serviceName, eventName, OperationType.consumed))
        logNode?.let { it.log(LogLevel.ERROR, errorMessage) }
    }

    fun logPartialTopicConsumerErrorRecuring(serviceName: String, eventName: String) {
        logPartialTopicErrorRecuring(LogEventWithOperation(serviceName, eventName, OperationType.consumed))
    }

    fun logAsSend(record: ProducerRecord<String, CloudEvent>) {
        if (this.isActive()) {
            // A record without the service extension is counted under an empty service name.
            val serviceName = record.value().getExtension(MxExtension.Service.key)?.toString() ?: ("")
            val eventType = record.value().type
            producerLogCollector.get().send(serviceName, eventType)
        }
    }

    fun logAsTriggered(consumerConfig: ConsumerConfig) {
        if (this.isActive()) {
            consumerLogCollector.get().triggered(consumerConfig.asLogEvent())
        }
    }

    fun logAsSkipped(serviceName: String, eventName: String) {
        if (this.isActive()) {
            consumerLogCollector.get().skip(serviceName, eventName)
        }
    }

    fun logConsumerStartupDelaySeconds(delay: Long) {
        val message = "$delay seconds delay before business event consumers are started"
        logNode?.let { it.log(LogLevel.INFO, message) }
    }

    private fun logSubscriptions(logNode: ILogNode, addedEvent: String) {
        val builder = StringBuilder()
        // Called while the caller holds the lock on subscriptions, so size and listing agree.
        val total = subscriptions.size
        if (total == 1) {
            builder.append("New consumer was added for $addedEvent, totaling $total consumer").appendLine()
        } else {
            builder.append("New consumer was added for $addedEvent, totaling $total consumers").appendLine()
        }
        builder.append("Current consumers:").appendLine()
        subscriptions.forEach {
            builder.append("\tEvent ${it.eventName} (service: ${it.serviceName} / handler: ${it.eventHandler})").appendLine()
        }
        logNode.log(LogLevel.INFO, builder.toString())
    }

    private fun logPartialTopicsError() {
        val builder = StringBuilder()
        synchronized(eventsWithPartialTopics) {
            if (eventsWithPartialTopics.isNotEmpty()) {
                val visibleLine = "===================================================="
                builder.append(visibleLine).appendLine()
                eventsWithPartialTopics.forEach {
                    builder.append(logEventWithOperationToMessage(it)).appendLine()
                }
                builder.append(visibleLine).appendLine()
            }

        }
        // The builder stays empty when no events are recorded, so no error is logged. Logging
        // happens outside the lock.
        if (builder.isNotEmpty()) {
            logNode?.let { it.log(LogLevel.ERROR, builder.toString()) }
        }
    }

    private fun isActive(): Boolean {
        return this.interval > 0L
    }

    private fun logProducerSummary() {
        // The swap is atomic. Sends arriving after it count toward the next summary.
        val collectedLogging = producerLogCollector.getAndSet(ProducerLogCollector(this@LogCollectorService.interval))
        logNode?.let { collectedLogging.optionallyLog(it) }
    }


    private fun logConsumerSummary() {
        val collectedLogging = consumerLogCollector.getAndSet(ConsumerLogCollector(this@LogCollectorService.interval))
        logNode?.let { collectedLogging.optionallyLog(subscriptions, it) }
    }

    private fun printLogSummary() {
        logProducerSummary()
        logConsumerSummary()
        logPartialTopicsError()
    }

}
