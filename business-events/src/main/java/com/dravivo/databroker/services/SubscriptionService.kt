/*
 * Registers Kafka subscriptions for business events, runs each consumer on its own pooled thread,
 * and turns every matching record into a committed entity that is passed to a handler microflow in
 * the background. registerSubscription checks the handler, builds a ConsumerConfig and stores a
 * ConsumerDefinition keyed by it. The first registration also starts a scheduler that runs every 3
 * seconds. Each run starts definitions in CREATED state, re-registers CLOSED ones and cancels jobs
 * that have not subscribed within a minute. Consumers share the consumers map and the
 * consumersRunning flag, which shutdownConsumers clears before waking blocked polls; the companion
 * object keeps one shared instance.
 */
package com.dravivo.databroker.services

import com.dravivo.databroker.factories.EventConsumerFactory
import com.dravivo.databroker.interfaces.CoreProxy
import com.dravivo.databroker.model.ConsumerConfig
import com.dravivo.databroker.utils.CloudEventToMxObject
import com.dravivo.databroker.utils.ConfigurationProvider
import com.dravivo.databroker.utils.MxExtension
import com.dravivo.databroker.utils.OperationType
import com.dravivo.databroker.utils.UsageLimiter
import com.dravivo.databroker.utils.asLogEvent
import com.dravivo.databroker.utils.exceptions.ConversionException
import com.dravivo.databroker.utils.exceptions.KafkaTimeoutException
import com.dravivo.databroker.utils.exceptions.LimitReachedException
import com.dravivo.logging.LogLevel
import com.dravivo.systemwideinterfaces.core.IContext
import com.dravivo.systemwideinterfaces.core.IDataType
import com.dravivo.systemwideinterfaces.core.IDravivoObject
import io.cloudevents.CloudEvent
import java.time.Duration
import java.time.Instant
import java.util.Date
import java.util.Properties
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.apache.kafka.clients.consumer.Consumer
import org.apache.kafka.clients.consumer.ConsumerRecord
import org.apache.kafka.common.Metric
import org.apache.kafka.common.MetricName
import org.apache.kafka.common.errors.TimeoutException
import org.apache.kafka.common.errors.WakeupException

/**
 * Owns every consumer registered through it. Each consumer moves through CREATED, STARTED,
 * SUBSCRIBED and CLOSED states, which both the scheduler thread and the consumer threads read and
 * change.
 */
class SubscriptionService(
    private val configurationProvider: ConfigurationProvider,
    private val context: IContext,
    private val coreProxy: CoreProxy,
    private val eventConsumerFactory: EventConsumerFactory
) {

    /**
     * Total number of commit attempts: commitSync(3) tries, then recurses with 2 and then 1, and
     * throws after the third timeout.
     */
    private val defaultRetries = 3
    /**
     * Read once and cloned for each consumer at creation, so whatever the factory puts into its
     * copy stays out of the shared properties.
     */
    private val props = configurationProvider.getProperties()
    private val executionQueue = "BusinessEvents.Consumer_Queue"
    private val consumedBusinessEventClass = "BusinessEvents.ConsumedBusinessEvent"
    /**
     * Concurrent because registrations, the scheduler's iteration and reInitConsumer's remove and
     * put can happen on different threads. Because entries are keyed by ConsumerConfig equality,
     * repeating a registration with the same values adds no second consumer.
     */
    private val consumers: MutableMap<ConsumerConfig, ConsumerDefinition> = ConcurrentHashMap()
    /**
     * Serves as the lock that guards the one-time loop start and as the stop signal every poll
     * loop checks.
     */
    private val consumersRunning = AtomicBoolean(false)
    private val mainLoopExecutor by lazy {
        Executors.newScheduledThreadPool(1)
    }
    /**
     * A cached pool, because each consumer holds its thread for as long as its poll loop runs.
     */
    private val consumerExecutor by lazy {
        Executors.newCachedThreadPool()
    }

    val consumerCount
        get() = consumers.size

    /**
     * Throws if the handler does not take exactly one object parameter whose entity inherits from
     * the consumed business event entity. The scheduler still starts in that case, because it is
     * started before the check.
     */
    fun registerSubscription(
        serviceName: String,
        channel: String,
        eventName: String,
        eventHandler: String,
        consumeFromBeginning: Boolean
    ) {

        // init the consumers loop only once
        synchronized(consumersRunning) {
            // The check and the set happen inside the lock, so only one caller ever starts the
            // loop.
            if (!consumersRunning.get()) {
                consumersRunning.set(true)
                startLoop()
            }
        }

        val inputParameters = coreProxy.getInputParameters(eventHandler)
        if (inputParameters.size != 1) {
            throw RuntimeException("The microflow with name $eventHandler is expected to have only 1 parameter that inherits from the entity [$consumedBusinessEventClass]")
        }
        val parameter: Map.Entry<String, IDataType> = inputParameters.entries.first()
        val objectType = parameter.value.objectType
        val metaObject = coreProxy.getMetaObject(objectType)
        coreProxy.logger.log(LogLevel.DEBUG, "meta object name $metaObject")
        // Both conditions are needed: the parameter must be an object and not a primitive, and its
        // entity must inherit from the consumed event entity.
        val inheritsConsumedBusinessEvent = (parameter.value.type == IDataType.DataTypeEnum.Object && metaObject.isSubClassOf(consumedBusinessEventClass))
        if (inheritsConsumedBusinessEvent) {
            val topic = configurationProvider.getConsumerTopicName(eventName, channel).topic
            val entityToConsume = parameter.value.objectType
            val consumerConfig = ConsumerConfig(
                topic = topic,
                serviceName = serviceName,
                channel = channel,
                eventName = eventName,
                eventHandler = eventHandler,
                consumeFromBeginning = consumeFromBeginning,
                entityToConsume = entityToConsume
            )

            // Logged on every call, including calls whose config is already registered.
            LogCollectorService.addSubscription(consumerConfig.asLogEvent())

            // putIfAbsent keeps the first entry if two callers pass the containsKey check at once.
            if (!consumers.containsKey(consumerConfig)) {
                val groupId = configurationProvider.getGroupId(serviceName, eventName)
                val eventConsumer = eventConsumerFactory.instantiate(props.clone() as Properties, groupId, consumeFromBeginning, coreProxy)
                consumers.putIfAbsent(consumerConfig, ConsumerDefinition(eventConsumer))
            }
        } else {
            throw RuntimeException("The microflow with name $eventHandler is expected to have only 1 parameter that inherits from the entity [$consumedBusinessEventClass]")
        }
    }

    /**
     * The first run comes after the configured delay, raised to at least 1 second, and later runs
     * follow every 3 seconds. For example, a configured 0 gives a first run at 1 s, and a
     * configured 10 is logged and gives runs at 10, 13, 16 s and so on.
     */
    private fun startLoop() {
        UsageLimiter.instantiateLimitScheduler(coreProxy)

        val startDelaySeconds = Math.max(configurationProvider.getConsumerStartupDelaySeconds(), 1L)

        if (startDelaySeconds > 1L) {
            LogCollectorService.logConsumerStartupDelaySeconds(startDelaySeconds)
        }

        // Only the single scheduler thread touches this list, so a plain ArrayList is enough.
        val joblist: MutableList<StartedJob> = ArrayList()
        mainLoopExecutor.scheduleAtFixedRate({ startConsumers(joblist) }, startDelaySeconds, 3L, TimeUnit.SECONDS)
    }

    /**
     * Runs on a consumerExecutor thread until the flag is cleared or an exception ends the loop.
     * use closes the client on every exit path before the state becomes CLOSED.
     */
    private fun startConsumer(consumerConfig: ConsumerConfig, consumerDefinition: ConsumerDefinition) {
        coreProxy.logger.log(LogLevel.DEBUG, "Starting consumer ${consumerConfig.eventName} (service: ${consumerConfig.serviceName} / handler: ${consumerConfig.eventHandler})")

        consumerDefinition.consumer.use { kafkaClient ->
            try {
                kafkaClient.subscribe(listOf(consumerConfig.topic))


                // shutdownConsumers clears this flag and calls wakeup. The blocked poll then
                // throws WakeupException, which the outer catch logs at DEBUG level.
                while (consumersRunning.get()) {
                    val consumerRecords = kafkaClient.poll(Duration.ofMillis(250))

                    // Checked after each poll, because the subscription only counts as live once
                    // the topic shows up in the broker metadata.
                    changeStateToSubscribedIfTopicInfoAvailable(consumerDefinition, kafkaClient, consumerConfig)

                    for (record in consumerRecords) {
                        try {
                            processRecord(record, consumerConfig)
                        } catch (limitReachedException: LimitReachedException) {
                            coreProxy.logger.log(LogLevel.ERROR, limitReachedException.message)
                            // Once the client is closed, the next call on it throws. That exits
                            // the loop through the outer catch, and the consumer is marked CLOSED.
                            consumerDefinition.consumer.close()
                        } catch (exception: Exception) {
                            coreProxy.logger.log(LogLevel.ERROR, "error processing record: ${exception.message}")
                        }
                    }

                    // Offsets are committed only after a non-empty poll. Records whose processing
                    // threw are still covered by the commit, so they are not delivered again.
                    if (!consumerRecords.isEmpty) {
                        commitSync(defaultRetries, kafkaClient, consumerConfig)
                    }
                }
            } catch (exception: Exception) {
                logErrorEndingConsumer(consumerConfig, exception)
            }
        }

        // A CLOSED consumer is re-registered with a fresh client on a later scheduler run, but
        // only while the usage limit is not reached.
        consumerDefinition.state.set(ConsumerState.CLOSED)
        coreProxy.logger.log(LogLevel.DEBUG, "Closing consumer ${consumerConfig.eventName} (service: ${consumerConfig.serviceName} / handler: ${consumerConfig.eventHandler})")
    }

    private fun processRecord(record: ConsumerRecord<String, CloudEvent>, consumerConfig: ConsumerConfig) {
        // The limit is checked before the event is counted. Once the shared usage count reaches
        // 1000, every further record throws.
        if (isLimitReached()) {
            throw LimitReachedException("Your daily limit of 1000 events have been reached")
        }

        EventRateMetricsService.incrementEventRate(record.value(), OperationType.consumed)

        val event: CloudEvent = record.value()
        if (shouldCallMicroFlow(event, consumerConfig)) {
            callMicroFlow(event, consumerConfig)
        }
    }

    private fun shouldCallMicroFlow(event: CloudEvent, consumerConfig: ConsumerConfig): Boolean {
        // The service comes from the event's service extension, falling back to the event source.
        // It is used only to log skipped events.
        val serviceName: String =
            event.getExtension(MxExtension.Service.key)?.toString() ?: event.source.toString()
        // Several event names can share a topic, so records of other types are skipped and logged
        // rather than handled.
        val shouldCallFlow = event.type == consumerConfig.eventName
        if (!shouldCallFlow) {
            coreProxy.logger.log(
                LogLevel.DEBUG,
                "Skipped event with id: ${event.id} at time: ${event.time} because event name: ${event.type} does not match: ${consumerConfig.eventName}"
            )
            LogCollectorService.logAsSkipped(serviceName, event.type)
        }
        return shouldCallFlow
    }

    private fun changeStateToSubscribedIfTopicInfoAvailable(
        consumerDefinition: ConsumerDefinition,
        kafkaClient: Consumer<String, CloudEvent>,
        consumerConfig: ConsumerConfig
    ) {
        // listTopics is a metadata round trip, so it runs only while the consumer is still waiting
        // to subscribe.
        if (consumerDefinition.state.get() == ConsumerState.STARTED) {
            val subscribed = kafkaClient.listTopics().containsKey(consumerConfig.topic)

            if (subscribed) {
                coreProxy.logger.log(LogLevel.INFO, "Subscription ${consumerConfig.eventName} started (service: ${consumerConfig.serviceName} / handler: ${consumerConfig.eventHandler})")
                // compareAndSet leaves the state alone if another thread has already moved it away
                // from STARTED.
                consumerDefinition.state.compareAndSet(ConsumerState.STARTED, ConsumerState.SUBSCRIBED)
            }
        }
    }

    /**
     * The event is converted into a fresh instance of the configured entity, committed, and then
     * passed to the handler on the consumer execution queue. Conversion failures are stored as
     * dead letters instead. Any other exception propagates to processRecord's catch and skips the
     * usage update.
     */
    private fun callMicroFlow(event: CloudEvent, consumerConfig: ConsumerConfig) {
        val mxObject: IDravivoObject = coreProxy.instantiate(context, consumerConfig.entityToConsume)

        try {
            val transformedEntity: IDravivoObject = CloudEventToMxObject.BusinessEventDeserializer.fromBusinessEventToDravivoObject(context, mxObject, event)
            val committedEntity: IDravivoObject = coreProxy.commit(context, transformedEntity)
            // registerSubscription guaranteed exactly one input parameter, so its name is the
            // first key.
            val parameterName: String = coreProxy.getInputParameters(consumerConfig.eventHandler).keys.first()

            coreProxy.logger.log(LogLevel.DEBUG, "Executing microflow: ${consumerConfig.eventHandler} for event: ${event.id}")

            LogCollectorService.logAsTriggered(consumerConfig)
            BusinessMetricsService.eventConsumed(event, consumerConfig.topic, coreProxy)

            coreProxy.microflowCall(consumerConfig.eventHandler)
                .withParam(parameterName, committedEntity)
                .executeInBackground(context, executionQueue)
        } catch (e: ConversionException) {
            coreProxy.logger.log(LogLevel.WARNING, "Error while deserializing, sending message to dead letter queue.", e)
            val deadLetter: IDravivoObject = this.createDeadLetter(event)
            coreProxy.commit(context, deadLetter)
        }
        // Counted for both handled and dead-lettered events, and this count feeds isLimitReached.
        UsageLimiter.updateSystemUsageCount(event)
    }

    private fun logErrorEndingConsumer(consumerConfig: ConsumerConfig, exception: Exception) {
        // Wakeup comes from a normal shutdown and is logged at DEBUG level. Interruption is logged
        // at INFO level, a reached limit at DEBUG and WARNING, and anything else at ERROR.
        if (exception is WakeupException) {
            coreProxy.logger.log(LogLevel.DEBUG, "Terminating consumer ${consumerConfig.eventName} (service: ${consumerConfig.serviceName}/ handler: ${consumerConfig.eventHandler})", exception)
        } else if (exception is InterruptedException) {
            coreProxy.logger.log(LogLevel.INFO, "Terminating consumer ${consumerConfig.eventName} (service: ${consumerConfig.serviceName}/ handler: ${consumerConfig.eventHandler})", exception)
        } else if (exception is LimitReachedException) {
            coreProxy.logger.log(LogLevel.DEBUG, "Terminating consumer of event due to limit reached: ${consumerConfig.eventName} (service: ${consumerConfig.serviceName}/ handler: ${consumerConfig.eventHandler})", exception)
            coreProxy.logger.log(LogLevel.WARNING, exception)
        } else {
            coreProxy.logger.log(LogLevel.ERROR, "Unexpected exception", exception)
        }
    }

    /**
     * Retries only on Kafka timeouts, by recursing with one fewer attempt. When the attempts run
     * out it wraps the timeout in KafkaTimeoutException, which ends the poll loop through its
     * outer catch.
     */
    private fun commitSync(retries: Int, kafkaClient: Consumer<String, CloudEvent>, consumerConfig: ConsumerConfig) {
        try {
            kafkaClient.commitSync()
        } catch (timeout: TimeoutException) {
            if (retries > 1) {
                commitSync(retries - 1, kafkaClient, consumerConfig)
            } else {
                coreProxy.logger.log(
                    LogLevel.DEBUG, """
                    Maximum amount of retries reached for consumer
                    eventName: ${consumerConfig.eventName}
                    microFlow: ${consumerConfig.eventHandler}
                    consumedEntity: ${consumerConfig.entityToConsume}
                    serviceName: ${consumerConfig.serviceName}
                """.trimIndent()
                )
                throw KafkaTimeoutException("Maximum amount of retries reached while committing offsets", timeout)
            }
        }
    }

    /**
     * Copies the CloudEvent attributes into a dead letter entity. Absent optional values are
     * stored as empty strings.
     */
    private fun createDeadLetter(event: CloudEvent): IDravivoObject {

        val deadLetter: IDravivoObject = coreProxy.instantiate(context, "BusinessEvents.DeadLetterQueue")

        val allExtensions = mutableMapOf<String, String?>()
        // Every extension is kept under its own name, with a null value when it has no value, and
        // is stored in the map's string form.
        event.extensionNames.forEach {
            val extension = event.getExtension(it)
            allExtensions[it] = extension?.toString()
        }

        deadLetter.setValue(context, "_id", event.id)
        deadLetter.setValue(context, "source", event.source.toString())
        deadLetter.setValue(context, "service", event.getExtension(MxExtension.Service.key)?.toString() ?: "")
        deadLetter.setValue(context, "specversion", event.specVersion.toString())
        deadLetter.setValue(context, "_type", event.type)
        deadLetter.setValue(context, "datacontenttype", event.dataContentType)
        deadLetter.setValue(context, "subject", event.subject ?: "")
        deadLetter.setValue(context, "time", event.time?.toInstant()?.let { Date.from(it) } ?: "")
        // The payload bytes are decoded with Kotlin's default UTF-8 charset.
        deadLetter.setValue(context, "data", event.data?.toBytes()?.let { String(it) } ?: "")
        deadLetter.setValue(context, "otherHeaders", allExtensions.toString())

        return deadLetter
    }

    /**
     * Reads the process-wide count kept by UsageLimiter, so the threshold applies across all
     * consumers and not to each one.
     */
    private fun isLimitReached(): Boolean {
        return UsageLimiter.systemEventsUsageCount.get() >= 1000
    }

    /**
     * Drops the old definition and registers the same config again, which creates a new client and
     * definition. Registration failures are only logged, so a config that fails here stays out of
     * the map.
     */
    private fun reInitConsumer(consumerConfig: ConsumerConfig) {
        consumers.remove(consumerConfig)

        try {
            registerSubscription(
                consumerConfig.serviceName,
                consumerConfig.channel,
                consumerConfig.eventName,
                consumerConfig.eventHandler,
                consumerConfig.consumeFromBeginning
            )
        } catch (exception: Exception) {
            coreProxy.logger.log(LogLevel.ERROR, "Unexpected exception", exception)
        }
    }

    /**
     * One scheduler run. It prunes jobs, cancels stalled ones, then starts or restarts consumers
     * unless the usage limit has been reached.
     */
    private fun startConsumers(joblist: MutableList<StartedJob>) {

        // clean-up done and aborted jobs
        joblist.removeIf { it.job.isCancelled || it.job.isDone || it.definition.state.get() != ConsumerState.STARTED }
        if (joblist.isNotEmpty()) {
            coreProxy.logger.log(LogLevel.DEBUG, "There are ${joblist.size} consumer jobs waiting to successfully subscribe.")
        }

        // cancel jobs that have not subscribed within a minute
        for (startedJob in joblist) {
            closeJobNotSubscribedYet(startedJob)
        }

        // start new consumers and re-init closed ones
        if (!isLimitReached()) {
            startAndReInitConsumers(joblist)
        }
    }

    private fun startAndReInitConsumers(joblist: MutableList<StartedJob>) {
        // Iterating a ConcurrentHashMap allows reInitConsumer to remove and add entries during the
        // loop. A re-added entry may be seen in this pass or in the next one.
        for ((key, value) in consumers) {
            when (value.state.get()) {
                ConsumerState.CLOSED -> reInitConsumer(key)
                ConsumerState.CREATED -> {
                    // The state is set to STARTED before the job is submitted, so the next run
                    // does not submit the same definition again.
                    value.state.set(ConsumerState.STARTED)

                    val job: Future<*> = consumerExecutor.submit {
                        startConsumer(key, value)
                    }

                    joblist.add(StartedJob(job = job, definition = value))
                }
                else -> { // skip
                }
            }
        }
    }

    /**
     * A job still waiting 60 seconds after startedAt is cancelled with an interrupt. Being
     * cancelled, it is then pruned on the next run.
     */
    private fun closeJobNotSubscribedYet(startedJob: StartedJob) {
        val minuteAgo = Instant.now().minusSeconds(60)

        if (startedJob.startedAt.isBefore(minuteAgo)) {
            coreProxy.logger.log(LogLevel.WARNING, "Consumer took more than a minute before being initialized, when applicable make sure the ServerUrl and ChannelName have the correct values, and the Kafka cluster can be reached from the application.")
            startedJob.job.cancel(true)
        }
    }

    /**
     * The scheduler is stopped first, so no new consumers start while the others wind down. The
     * running ones are then woken out of poll, and the pool is shut down without waiting for them.
     */
    fun shutdownConsumers() {
        mainLoopExecutor.shutdown()

        consumersRunning.set(false)

        for ((_, value) in consumers) {
            // Only consumers in a running state have a poll thread to wake up.
            if (value.state.get().isRunning) {
                value.consumer.wakeup()
            }
        }

        consumerExecutor.shutdown()
    }

    fun getConsumersMetrics(): List<Map<MetricName, Metric>> {
        // Returns one metrics map per registered consumer, in the map's iteration order.
        return consumers.map {
            it.value.consumer.metrics()
        }
    }

    companion object {

        /**
         * Volatile so the lock-free first read in instantiateSubscriptionService sees an instance
         * published by another thread.
         */
        @Volatile
        internal var instance: SubscriptionService? = null

        fun instantiateSubscriptionService(
            configurationProvider: ConfigurationProvider,
            context: IContext,
            coreProxy: CoreProxy,
            eventConsumerFactory: EventConsumerFactory = EventConsumerFactory.EventConsumerFactoryImpl
        ): SubscriptionService {

            // Double-checked locking: the limits, startup and heartbeat setup run inside the lock
            // only when the first read sees no instance.
            return instance ?: synchronized(this) {

                UsageLimiter.applyLimits(configurationProvider.hasLimitsApplied())

                StartupService.init(configurationProvider, coreProxy)
                HeartbeatService.appHasSubscribedToBusinessEvents()

                instance ?: SubscriptionService(
                    configurationProvider,
                    context,
                    coreProxy,
                    eventConsumerFactory
                ).also { instance = it }
            }
        }

        /**
         * Clearing the instance makes the next instantiateSubscriptionService call build a fresh
         * service.
         */
        fun shutdownService() {
            instance?.shutdownConsumers()
            instance = null
        }
    }
}
