/*
 * Publishes business events to Kafka through an outbox: `schedulePublish` turns a domain object
 * into an outbox record, commits it and queues a background `PublishEvents` call, while
 * `sendEvent` turns a committed outbox object into a CloudEvent, sends it and then queues deletion
 * of the outbox row. Both paths first check a `UsageLimiter` counter and throw
 * `LimitReachedException` once the daily count is exceeded. The Kafka producer is held in the
 * companion object, so all instances share it. Creating it for the first time also applies usage
 * limits and starts the metrics, log-collector and heartbeat services.
 */
package com.dravivo.databroker.services

import com.dravivo.core.actionmanagement.UserActionCallBuilder
import com.dravivo.databroker.factories.EventPublisherFactory
import com.dravivo.databroker.interfaces.CoreProxy
import com.dravivo.databroker.utils.ConfigurationProvider
import com.dravivo.databroker.utils.MxObjectToBusinessEvent
import com.dravivo.databroker.utils.MxObjectToOutbox
import com.dravivo.databroker.utils.OperationType
import com.dravivo.databroker.utils.OutboxtAttribute
import com.dravivo.databroker.utils.UsageLimiter
import com.dravivo.databroker.utils.exceptions.LimitReachedException
import com.dravivo.databroker.utils.exceptions.PublishFailedException
import com.dravivo.logging.LogLevel
import com.dravivo.systemwideinterfaces.core.IContext
import com.dravivo.systemwideinterfaces.core.IDravivoObject
import io.cloudevents.CloudEvent
import java.time.Duration
import org.apache.kafka.clients.producer.Producer
import org.apache.kafka.clients.producer.ProducerRecord
import org.apache.kafka.common.errors.RetriableException

class ProducerService(
    private val configurationProvider: ConfigurationProvider,
    private val coreProxy: CoreProxy
) {
    /**
     * Created once per service; outbox attributes are read and the cleanup call is scheduled with
     * this context rather than the caller's.
     */
    private val systemContext = coreProxy.createSystemContext()
    /**
     * These three retry settings are passed to `withExponentialRetry` for both background user
     * action calls below.
     */
    private val numberOfAttempts = 13
    private val initialInterval = Duration.ofSeconds(30)
    private val maximumInterval = Duration.ofMinutes(2880)

    /**
     * The first access triggers the companion's one-time setup, so startup services run on the
     * first send rather than at construction.
     */
    val kafkaProducer: Producer<String, CloudEvent> by lazy {
        ProducerService.getProducerInstance(configurationProvider, coreProxy)
    }

    fun sendEvent(outboxObject: IDravivoObject) {
        UsageLimiter.instantiateLimitScheduler(coreProxy)

        // The comparison includes the boundary: a count of 1000 still sends, and 1001 throws.
        if (UsageLimiter.systemEventsUsageCount.get() <= 1000) {
            // Both casts allow null, but the `!!` below throws `NullPointerException` when the
            // channel or event name is missing; that happens outside the try, so nothing is logged
            // or sent.
            val channel = outboxObject.getValue(systemContext, OutboxtAttribute.Channel.attributeName) as String?
            val eventName = outboxObject.getValue(
                systemContext,
                OutboxtAttribute.EventName.attributeName
            ) as String?
            val topicName = configurationProvider.getProducerTopicName(eventName!!, channel!!)

            val event = MxObjectToBusinessEvent.BusinessEventSerializer.fromOutboxToCloudEvent(
                outboxObject,
                systemContext,
                coreProxy
            )
            // The record is keyed by the event id, so Kafka's default partitioner sends repeated
            // ids to the same partition.
            val record = ProducerRecord(topicName.topic, event.id, event)
            try {
                // get() blocks until the send completes, so Kafka failures arrive wrapped, and
                // the catch below inspects the cause rather than the exception itself.
                kafkaProducer.send(record).get()
                // These steps run only after `get()` returned; an exception from any of them also
                // lands in the catch and is logged as a send failure.
                UsageLimiter.updateSystemUsageCount(record.value())
                LogCollectorService.logAsSend(record)
                BusinessMetricsService.eventPublished(event, topicName.topic, coreProxy)
                EventRateMetricsService.incrementEventRate(
                    record.value(),
                    OperationType.published
                )
                // After this log, the outbox row is deleted by a background user action on the
                // cleanup queue, so only successfully sent events leave the outbox.
                coreProxy.logger.log(
                    LogLevel.DEBUG,
                    "EventID ${record.value().id} successfully sent."
                )

                (coreProxy.userActionCall("BusinessEvents.DeleteOutboxItem")
                    .withExponentialRetry(numberOfAttempts, initialInterval, maximumInterval) as UserActionCallBuilder)
                    .withParams(systemContext, outboxObject.id)
                    .executeInBackground(systemContext, "BusinessEvents.Outbox_Cleanup_Queue")
            } catch (exception: Exception) {
                // Only this branch propagates an error to the caller; the outbox row stays in
                // place because the delete was never scheduled.
                if (exception.cause is RetriableException) {
                    //A retriable failure is rethrown instead of being logged here.
                    val retryableError = "EventID ${record.value().id} " +
                                "retrying, after error ${(exception.cause as RetriableException).message}."
                    throw PublishFailedException(
                        "Encountered retryable exception: $retryableError",
                        exception
                    )
                }
                // A non-retriable failure is swallowed after logging, and the method returns
                // normally with the outbox row left undeleted.
                coreProxy.logger.log(
                    LogLevel.ERROR,
                    "EventID ${record.value().id} failed to send due to error ${exception.message}."
                )
            }
        } else {
            // Thrown before any attribute is read, so nothing is serialized or sent.
            throw LimitReachedException("Your daily limit 1000 for events has been reached.")
        }
    }

    fun schedulePublish(dravivoObject: IDravivoObject, context: IContext) {
        // This check is strict: a count of 999 proceeds, and 1000 throws.
        if (UsageLimiter.userEventsUsageCount.get() < 1000) {
            val outbox = MxObjectToOutbox.OutboxSerializer.fromMxObjectToOutbox(dravivoObject, context, coreProxy)
            // The commit must come first because the background call takes the committed outbox id
            // as its parameter.
            val committedOutboxId = coreProxy.commit(context, outbox).id

            (coreProxy.userActionCall("BusinessEvents.PublishEvents")
                .withExponentialRetry(numberOfAttempts, initialInterval, maximumInterval) as UserActionCallBuilder)
                .withParams(context, committedOutboxId)
                .executeInBackground(context, "BusinessEvents.Producer_Queue")

            // The count is only increased after both the commit and the scheduling succeed; if
            // either throws, the count is unchanged.
            UsageLimiter.updateUserUsageCount()
        } else {
            throw LimitReachedException("Your daily limit 1000 for events has been reached.")
        }
    }

    companion object {
        @Volatile
        private var producerInstance: Producer<String, CloudEvent>? = null
        fun getProducerInstance(
            configurationProvider: ConfigurationProvider,
            coreProxy: CoreProxy
        ): Producer<String, CloudEvent> {
            // Once set, callers return without taking the lock.
            if (producerInstance == null) {
                synchronized(this) {
                    // These calls run under the lock but ahead of the second null check, so every
                    // thread that saw null in the first check runs them.
                    UsageLimiter.applyLimits(configurationProvider.hasLimitsApplied())
                    StartupService.init(configurationProvider, coreProxy)
                    HeartbeatService.appPublishesBusinessEvents()
                    if (producerInstance == null) {
                        // The second check under the lock ensures that only one producer is
                        // created even when several threads passed the first check.
                        producerInstance = EventPublisherFactory.EventPublisherFactoryImpl.create(configurationProvider)
                    }
                }
            }
            return producerInstance!!
        }
    }
}
