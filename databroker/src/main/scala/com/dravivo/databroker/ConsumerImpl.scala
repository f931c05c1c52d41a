/*
 * Mirrors Kafka topics of a consumed service into stored entities: each record carries a wrapper
 * whose metadata holds entity keys and whose optional payload is Avro bytes. The constructor reads
 * the EDMX metadata, derives an Avro schema, maps each topic to its entity and attribute mappings,
 * then builds and subscribes the Kafka consumer. run calls consumeData until running is cleared,
 * and each pass polls, creates, updates or deletes one entity per record, and commits offsets once
 * the batch is done. shutdownKafka clears the flag and closes the consumer, falling back to wakeup
 * so a blocked poll ends.
 */
package com.dravivo.databroker

import com.dravivo.basis.conf.Configuration
import com.dravivo.core.internal.ICore
import com.dravivo.databroker.factories.StreamingConsumerFactory
import com.dravivo.databroker.model.kafka.ConsumedKafkaService
import com.dravivo.databroker.utils._
import org.apache.avro.generic.GenericRecord
import org.apache.avro.{InvalidAvroMagicException, Schema}
import org.apache.kafka.clients.consumer.{ConsumerRecords, Consumer => KafkaConsumer}
import org.apache.kafka.common.errors.WakeupException

import java.time.Duration
import scala.jdk.CollectionConverters._
import scala.util.{Failure, Success, Try}
import com.dravivo.basis.action.Context
import com.dravivo.core.CoreException
import com.dravivo.databroker.DataBrokerStatistics._
import com.dravivo.databroker.ConsumerImpl._
import com.dravivo.databroker.utils.DravivoWrapper.StringMap
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}
import org.apache.olingo.commons.api.edm.provider.CsdlSchema

class ConsumerImpl (
  core:                    ICore,
  service:                 ConsumedKafkaService,
  avroToDravivo:            AvroToDravivo,
  streamingConsumerFactory: StreamingConsumerFactory,
  configuration:           Configuration
) extends Consumer {

  /**
   * Volatile because shutdownKafka sets it from another thread while run reads it on the polling
   * thread.
   */
  @volatile var running = true

  val logger = core.getLogger("MaterializedView")

  private val edmxSchema: CsdlSchema = Utils.readEdmxSchema(service.metadata)
  private val avroSchema: Schema = EDMXToAvro.convertToAvroSchema(edmxSchema)
  private val context: IContext = core.createSystemContext.asInstanceOf[Context].createMaterializerClone
  /**
   * Keyed by topic name, so a repeated topic keeps only its last entity; each entity's schema is
   * the Avro field named by its remote name.
   */
  private val topicsToEntities: Map[String, EntityMappingsHolder] = service.kafkaEntities.map(kafkaEntity =>
    kafkaEntity.topicName ->
      EntityMappingsHolder(
        kafkaEntity.entity,
        entitySchema(kafkaEntity.remoteName),
        Utils.attributeMappingProcess(kafkaEntity.attributes)
      )
  ).toMap

  /**
   * A broker URL that cannot be read as a String falls back to localhost:9092, and unreadable
   * credentials become None; the project id is passed as the second argument.
   */
  private val kafkaConsumer: KafkaConsumer[String, DravivoWrapper] = streamingConsumerFactory.instantiateConsumer(
    Try(configuration.getConstantValue(service.brokerUrl)).map(_.asInstanceOf[String]).getOrElse("localhost:9092"),
    core.getProjectId.toString,
    Try(configuration.getConstantValue(service.brokerUsername)).map(_.asInstanceOf[String]).toOption,
    Try(configuration.getConstantValue(service.brokerPassword)).map(_.asInstanceOf[String]).toOption
  )

  // Subscription happens once, at construction, so the topic set is fixed for the consumer's life.
  kafkaConsumer.subscribe(topicsToEntities.keys.toList.asJava)

  override def run(): Unit = {
    while (running) {

      consumeData()
    }
    // Closed on its own polling thread once stopped, so it leaves its group and gives up its partitions.
    kafkaConsumer.close()
  }

  /**
   * Wakeup and closed-consumer errors are only logged, so run re-checks running; any other
   * exception closes the consumer and propagates, ending run.
   */
  def consumeData(): Unit = {
    try {
      consumeTopic()
    } catch {
      case e: WakeupException =>
        logger.info("Shutting down consumer", e)
      case e: IllegalStateException =>
        logger.error("Consumer is closed", e)

      case e: Exception =>
        logger.error("Unexpected error", e)
        kafkaConsumer.close()
        throw e
    }
  }

  private def consumeTopic(): Unit = {
    // An empty poll is mapped to None so Utils.retry sees it as a miss; the fallback yields empty
    // ConsumerRecords, which skips the loop and the commit below.
    val records = Utils.retry()(
      () => {
        kafkaConsumer.poll(Duration.ofMillis(POLLING_TIMEOUT)) match {
          case records if records.isEmpty => None
          case records => Some(records)
        }
      }
    )(
      maybeE => {
        logger.warn("No records received", maybeE.orNull);
        ConsumerRecords.empty()
      }
    )

    records.asScala.foreach(record => {
      logger.debug(
        s"Consumer received value for topic ${record.topic} " +
          s"from partition ${record.partition} with offset ${record.offset}: ${record.value}"
      )

      val mxWrapper = record.value
      val workingEntity = topicsToEntities(record.topic)
      // A record without a "keys" metadata entry throws here, reaching consumeData's generic
      // handler.
      val keys = getKeysFromMetadata(mxWrapper.metadata)
      // processing payload of the message
      mxWrapper.payload.foreach(payload => {
        try {
          val genericRecord: GenericRecord = Utils.transformByteArrayToGenericRecord(payload)
          createOrUpdateKafkaMVE(record.topic, keys, genericRecord)
        } catch {
          // A payload that is not Avro is logged and skipped, and its offset is still committed
          // with the batch; any other failure is rethrown, so the commit is not reached.
          case e:InvalidAvroMagicException =>
            logger.error(s"Invalid message $record. Problem while trying to deserialize wrapper payload", e)
          case e: Exception =>
            throw new Exception("Unexpected error", e)
        }
      })

      // a delete message does not include any payload, so to process the message it is only needed the metadata field
      // with the entity keys to search for the entity and delete it from DB
      if (mxWrapper.payload.isEmpty) {
        // No payload means a delete, identified only by the metadata keys.
        deleteKafkaMVE(workingEntity, keys)
      }
    })
    if (records.isEmpty) {
      logger.debug("Could not get enough records, retrying.")
    } else {
      logger.info(s"Got ${records.count} record(s)")
      // Offsets are committed only after every record in the batch has been handled.
      kafkaConsumer.commitSync()
    }
  }

  /**
   * Exactly one match is the update target; zero or several give None, so the caller builds a new
   * object.
   */
  private def retrieveEntity(keys: Map[String, String], entityMappingsHolder: EntityMappingsHolder): Option[IDravivoObject] = {
    val storedObjects = getObjectsFromDB(keys, entityMappingsHolder)

    storedObjects match {
      case List() =>
        None
      case entity :: Nil =>
        Some(entity)
      case _ =>
        logger.debug(s"Multiple objects with same IDs ${entityMappingsHolder.entityName}, ID: [$keys]")
        logger.error(s"Multiple objects with the same ID of type ${entityMappingsHolder.entityName} already exist. It is not possible to update")
        None
    }
  }

  private def getObjectsFromDB(keys: Map[String, String], entityMappingsHolder: EntityMappingsHolder): List[IDravivoObject] = {
    // Metadata key names are translated through the attribute mapping before the XPath query is
    // built.
    val mappedKeysToValue = Utils.mapMetadataKeyValueToRealKey(keys, entityMappingsHolder.attributeMapping)
    val xPathQuery = Utils.buildReferenceXPathQuery(entityMappingsHolder.entityName, mappedKeysToValue)
    core.retrieveXPathQuery(context, xPathQuery).asScala.toList
  }

  private def getKeysFromMetadata(metadata: Map[String, StringMap]): Map[String, String] = {
    metadata.getOrElse(
      METADATA_KEYS_FIELD,
      throw new IllegalArgumentException("Error trying to get keys from metadata")
    ).select[Map[String, String]].get
  }

  private def createOrUpdateKafkaMVE(topic: String, keys: Map[String, String], genericRecord: GenericRecord): Unit = {
    // Splits the map into the record's own topic and the rest; e.g. topics a, b, c with topic b
    // gives current b and others a and c.
    val (currentEntityMap, otherEntitiesMap) = topicsToEntities.partition{case (key, _) => key == topic}
    val currentEntity = currentEntityMap.values.head
    val otherEntities = otherEntitiesMap.values.toSeq

    val storedEntity = retrieveEntity(keys, currentEntity)
    // An existing object is passed as the target to overwrite; otherwise the five-argument call
    // produces a new one.
    storedEntity.map(
      mxObj => avroToDravivo.avroRecordToDravivo(
        context,
        currentEntity,
        otherEntities,
        edmxSchema,
        genericRecord,
        mxObj
      )
    ).getOrElse(
      avroToDravivo.avroRecordToDravivo(
        context,
        currentEntity,
        otherEntities,
        edmxSchema,
        genericRecord
      )
    ).foreach(mxObj => {
      val commitedObject = commitKafkaMVE(mxObj)

      // Counters move only when the commit returned a non-null object; the stored lookup decides
      // created versus updated.
      if (commitedObject.nonEmpty) {
        // for statistics purposes
        if (storedEntity.isEmpty) {
          CountEntitiesCreated.getAndIncrement()
        } else {
          CountEntitiesUpdated.getAndIncrement()
        }
      }
    })
  }

  private def commitKafkaMVE(mxObject: IDravivoObject): Option[IDravivoObject] = {
    // Option turns a null commit result into None; a CoreException is logged and dropped, while
    // any other failure is rethrown as IllegalArgumentException.
    Try(core.commit(context, mxObject)) match {
      case Success(value) =>
        logger.info(s"Record with id ${mxObject.getId.toLong} successfully committed")
        Option(value)
      case Failure(exception) =>
        exception match {
          case ce: CoreException =>
            logger.error("Failed while committing object", ce)
            None
          case e: Exception =>
            logger.error("Error trying to parse EDMX Schema", e)
            throw new IllegalArgumentException("Error trying to parse EDMX Schema", e)
        }
    }
  }

  private def deleteKafkaMVE(entityMappingsHolder: EntityMappingsHolder, keys: Map[String, String]): Unit = {
    try {
      val storedEntities: List[IDravivoObject] = getObjectsFromDB(keys, entityMappingsHolder)

      // Zero or several matches throw IllegalArgumentException, which escapes the CoreException
      // handler below and reaches consumeData.
      storedEntities match {
        case List() =>
          logger.debug(s"No object available to delete. Record key: $keys")
          throw new IllegalArgumentException(s"No object available to delete. Entity type ${entityMappingsHolder.entityName}")
        case entity :: Nil =>
          core.delete(context, entity)
          CountEntitiesDeleted.getAndIncrement()
        case _ =>
          logger.debug(s"Multiple objects available. Record key: $keys")
          throw new IllegalArgumentException(s"Multiple objects with same Id for the entity " +
            s"${entityMappingsHolder.entityName} already exist. No objects were deleted")
      }
    } catch {
      case e: CoreException =>
        logger.debug(s"Failed to get stored entities with keys: $keys")
        logger.error("Failed to get stored entities to delete", e)
    }
  }

  private def entitySchema(remoteName: String): Schema = {
    // Avro's getField returns null for an unknown name, so a remote name missing from the schema
    // fails construction.
    avroSchema.getField(remoteName).schema()
  }

  override def shutdownKafka(): Unit = {
    logger.info("Consumer being closed")
    running = false

    // If close fails, wakeup makes a blocked poll throw WakeupException, and run then exits and
    // closes the consumer itself.
    Try(kafkaConsumer.close()).fold(_ => kafkaConsumer.wakeup(), _ => ())
    logger.debug(s"Consumer closed. Consumed topics ${topicsToEntities.keys}")
  }
}

private object ConsumerImpl {
  val DEFAULT_ENTITY_KEY = "_ID"
  val METADATA_KEYS_FIELD = "keys"
  /**
   * Milliseconds, as passed to Duration.ofMillis.
   */
  private val POLLING_TIMEOUT: Long = 1000
}

case class ReferenceFields(entityName: String, keys: Map[String,String])

/**
 * Per-topic target: entity name, its Avro schema and the attribute name mapping used to translate
 * keys.
 */
case class EntityMappingsHolder(
  entityName:       String,
  schema:           Schema,
  attributeMapping: Map[String, String]
)
