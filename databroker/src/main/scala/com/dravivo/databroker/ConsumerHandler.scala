/*
 * Reacts to two OSGi events, but only while the data broker is enabled in DataBrokerConfiguration.
 * On the runtime's before-running event, it builds the consumer model from the runtime's modules
 * and creates one ConsumerImpl per consumed Kafka service. It validates each service's definition
 * and then starts the consumers on their own threads, up to the configured maximum. On the stop
 * event, it calls shutdownKafka on every consumer created. The setter-injected runtime and system
 * configuration must be present before the before-running event, because that handler reads both.
 */
package com.dravivo.databroker

import com.dravivo.basis.component.InternalCore
import com.dravivo.databroker.factories.{KafkaAdminFactory, StreamingConsumerFactory}
import com.dravivo.databroker.model.ModelClassMap
import com.dravivo.databroker.model.kafka.{ConsumedKafkaService, DataBrokerConsumerModel}
import com.dravivo.databroker.utils.{AvroToDravivo, Utils}
import com.dravivo.basis.event.EventConstants.{DataBrokerStopTopic, RuntimeBeforeRunningTopic}
import com.dravivo.logging.ILogNode
import com.dravivo.m2ee.api.IMxRuntime
import com.dravivo.systemwideinterfaces.core.IContext
import com.dravivo.basis.component.MxRuntime
import com.dravivo.basis.conf.Configuration
import org.osgi.service.component.annotations._
import org.osgi.service.event.{Event, EventHandler}

import scala.jdk.CollectionConverters._
import scala.util.Try

@Component(
  immediate = true,
  service = Array(classOf[EventHandler]),
  property = Array(
    "event.topics:String=com/dravivo/events/databroker/stop",
    "event.topics:String=com/dravivo/events/runtime/beforeRunning"
  )
)
class ConsumerHandler @Activate() (
                                   @Reference core: InternalCore,
                                   @Reference configuration: DataBrokerConfiguration,
                                   @Reference avroToDravivo: AvroToDravivo,
                                   @Reference streamingConsumerFactory: StreamingConsumerFactory,
                                   @Reference kafkaAdminFactory: KafkaAdminFactory) extends EventHandler {
  /**
   * Null until setMxRuntime runs; handleRuntimeBeforeRunningEvent reads the module store and main
   * component from it.
   */
  private var runtime: MxRuntime = _
  private var systemConfiguration: Configuration = _

  @Reference
  def setMxRuntime(runtime: IMxRuntime): Unit = {
    // The cast means only the MxRuntime implementation is accepted; any other IMxRuntime fails
    // here with a ClassCastException before model classes are registered.
    this.runtime = runtime.asInstanceOf[MxRuntime]
    // Register the model classes with the runtime
    this.runtime.registerModelClasses(ModelClassMap.classes)
  }

  @Reference
  def setSystemConfiguration(systemConfiguration: Configuration): Unit = {
    this.systemConfiguration = systemConfiguration
  }

  /**
   * Lazy, so the system context is created on first use, which is the first validateDefinition
   * call on a non-slave node.
   */
  lazy val context: IContext = core.createSystemContext

  lazy private val logger: ILogNode = core.getLogger("MaterializedView")
  private[databroker] var model: DataBrokerConsumerModel = _
  /**
   * Grows by one consumer per consumed service and is never cleared, so a repeated before-running
   * event would append a second set.
   */
  private[databroker] var consumers: Vector[Consumer] = Vector.empty

  override def handleEvent(event: Event): Unit = {
    // When disabled, both topics are ignored, so nothing is built, started or shut down.
    if (configuration.run)
      event.getTopic match {
        case DataBrokerStopTopic => handleStopTopic()
        case RuntimeBeforeRunningTopic => handleRuntimeBeforeRunningEvent()
        case _ =>
      }
  }

  def startConsumption(): Unit = {
    logger.debug("Starting consumer(s)")
    // With 7 services and a maximum of 5, this warns and the take below starts only the first 5.
    if (consumers.size > configuration.maxConsumerThreads) {
      logger.warn(
        s"""Number of defined Consumed Kafka services (${consumers.size}) more than max
             | number of consumer threads specified (${configuration.maxConsumerThreads}).
             | Only ${configuration.maxConsumerThreads} Consumed Kafka services will be run """.stripMargin)
    }
    consumers.take(configuration.maxConsumerThreads)
      .foreach(consumer => {
        // The Thread is not kept; only the consumer object stays reachable, through consumers, for
        // handleStopTopic.
        val consumerThread = new Thread(consumer)
        consumerThread.start()
      })
  }

  def handleStopTopic(): Unit = {
    // Reaches every consumer in the list, including any left unstarted by the thread limit.
    consumers.foreach(_.shutdownKafka())
  }

  def validateDefinition(consumedKafkaService: ConsumedKafkaService): Unit = {
    val config = new com.dravivo.basis.impl.Configuration(logger)
    // Only a node that is not a cluster slave validates the definition and resets offsets.
    if (!config.isClusterSlave){
      val kafkaServerUrl =
        // Any failure, whether the constant lookup throwing or the value not being a String, falls
        // back to localhost:9092.
        Try(systemConfiguration.getConstantValue(consumedKafkaService.brokerUrl)).map(_.asInstanceOf[String]).getOrElse("localhost:9092")
      // Keyed by topic name; if two entities share a topic, toMap keeps the later one.
      val topicsToEntities: Map[String, EntityAttributeMapping] = consumedKafkaService.kafkaEntities
        .map(kafkaEntity => kafkaEntity.topicName -> new EntityAttributeMapping(kafkaEntity.entity,
          Utils.attributeMappingProcess(kafkaEntity.attributes)
        )).toMap
      val attributeChangeDetector =
        new AttributeChangeDetector(context, core, kafkaServerUrl, topicsToEntities, kafkaAdminFactory)
      attributeChangeDetector.validateDefinitionAndResetOffsets(core.getProjectId.toString)
    }
  }

  private def handleRuntimeBeforeRunningEvent(): Unit = {
    model = new DataBrokerConsumerModel(runtime.getModelProjectStore.getComponentStore.getModules.asScala, runtime.getMainComponent)
    logger.debug(s"loaded data broker consumer model ${model}")
    model.consumedKafkaServices.values.foreach(consumedKafkaService => {
      // The consumer is added before validation, so if validateDefinition throws, that consumer
      // stays listed, the loop stops and startConsumption is not reached.
      consumers = consumers :+ new ConsumerImpl(core, consumedKafkaService, avroToDravivo, streamingConsumerFactory, systemConfiguration)
      validateDefinition(consumedKafkaService)
    })
    startConsumption()
  }

}
