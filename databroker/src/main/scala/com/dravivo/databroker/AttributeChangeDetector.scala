/*
 * Rewinds a Kafka consumer group to the start of an entity's topic when that entity's set of
 * mapped source fields differs from the set recorded on the previous run.
 * validateDefinitionAndResetOffsets is the entry point. It resolves each entity's meta object and
 * loads any stored metadata record. It compares the record's JSON with the current mapping and
 * resets offsets on a change, then rewrites the record for every resolved entity. The Kafka admin
 * client is created at construction and closed at the end of that call.
 */
package com.dravivo.databroker

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.{ArrayNode, ObjectNode}
import com.fasterxml.jackson.module.scala.DefaultScalaModule
import com.dravivo.core.internal.ICore
import com.dravivo.databroker.AttributeChangeDetector.DATABROKER_ENTITY_METADATA_TABLE
import com.dravivo.databroker.factories.KafkaAdminFactory
import com.dravivo.databroker.utils.Utils
import com.dravivo.logging.ILogNode
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}
import org.apache.kafka.clients.admin.Admin
import org.apache.kafka.clients.consumer.OffsetAndMetadata
import org.apache.kafka.common.TopicPartition

import scala.collection.mutable
import scala.jdk.CollectionConverters._

case class AttributeDetails(originalFieldName: String, aliasedFieldName: String)
/**
 * JSON shape written by convertMetadata and read back by isMetadataChanged, so field names must
 * match the keys "version" and "attributes".
 */
case class MemberDetails(version: String, attributes: List[AttributeDetails])
/**
 * Keys of attributeMapping are aliased names and values are original field names, as
 * convertMetadata writes them.
 */
case class EntityAttributeMapping(entityName: String, attributeMapping: Map[String, String])

object AttributeChangeDetector {
  val DATABROKER_ENTITY_METADATA_TABLE = "System.DataBrokerEntityMetadata"

  /**
   * Matches the record whose EntityId equals the entity's model GUID, the same string
   * storeMetadata writes, so later runs find it.
   */
  def buildXPathQuery(metadata: IMetaObject): String =
    s"//$DATABROKER_ENTITY_METADATA_TABLE[EntityId='${metadata.getModelGUID}']"

}

class AttributeChangeDetector(
    ctx: IContext,
    core: ICore,
    kafkaServer: String,
    topicsToAttributes: Map[String, EntityAttributeMapping],
    kafkaAdminFactory: KafkaAdminFactory
) {

  private val logger: ILogNode = core.getLogger("MaterializedView")
  private val mapper: ObjectMapper = new ObjectMapper()
  private val kafkaAdmin: Admin = kafkaAdminFactory.instantiateKafkaAdmin(kafkaServer)
  mapper.registerModule(DefaultScalaModule)

  // Rewinds the group's committed offsets for the given topic back to offset 0.
  private def resetOffsets(topic: String, groupId: String): Unit = {
    // Failures go to the handler, which only logs a warning, so a failed reset does not stop
    // validation.
    Utils.retry(() => {
      Thread.sleep(3000)
      val mappedOffsets: mutable.Map[TopicPartition, OffsetAndMetadata] = kafkaAdmin
        .listConsumerGroupOffsets(groupId)
        .partitionsToOffsetAndMetadata()
        .get()
        .asScala
        .filter(_._1.topic() == topic)
        .map { case (tp, metadata) =>
          // Each partition keeps its existing metadata string and only its offset becomes 0;
          // partitions of other topics were filtered out above and are left untouched.
          val newMetadata = new OffsetAndMetadata(0, metadata.metadata())
          (tp, newMetadata)
        }

      // Blocks until the broker has applied the new offsets for every listed partition.
      kafkaAdmin.alterConsumerGroupOffsets(groupId, mappedOffsets.asJava).all().get()

      Some(())
    }) { exception =>
      logger.warn("Offsets could not be restarted, continuing without resetting", exception.orNull)
    }
  }

  /**
   * Only the sets of original field names are compared, so a renamed alias or reordered entries do
   * not count as a change. Example: stored {a, b}, current {b, c} gives removed {a}, added {c},
   * result true.
   */
  private def isMetadataChanged(metadata: String, entityAttributes: EntityAttributeMapping): Boolean = {
    val memberDetails: MemberDetails = mapper.readValue(metadata, classOf[MemberDetails])
    val storedFields: Set[String] = memberDetails.attributes.map(_.originalFieldName).toSet
    val currentFields: Set[String] = entityAttributes.attributeMapping.map { case (_, originalField) => originalField }.toSet

    val removedFields = storedFields -- currentFields
    val addedFields = currentFields -- storedFields

    (removedFields ++ addedFields).nonEmpty
  }

  /**
   * Produces {"version":"1.0","attributes":[{"originalFieldName":…,"aliasedFieldName":…}]}, with
   * entries in map iteration order.
   */
  private def convertMetadata(mappingsHolder: EntityAttributeMapping): String = {
    val attributes: ArrayNode = mapper.createArrayNode()
    for (attributeMapping <- mappingsHolder.attributeMapping) {
      val attribute: ObjectNode = mapper.createObjectNode()
      attribute.put("originalFieldName", attributeMapping._2)
      attribute.put("aliasedFieldName", attributeMapping._1)
      attributes.add(attribute)
    }

    val objectNode: ObjectNode = mapper.createObjectNode()
    objectNode
      .put("version", "1.0")
      .replace("attributes", attributes)

    objectNode.toString
  }

  /**
   * Updates the existing record for this entity, or creates one when none exists, then commits it.
   */
  private def storeMetadata(metadata: IMetaObject, mappingsHolder: EntityAttributeMapping): Unit = {
    val xPathQuery: String = AttributeChangeDetector.buildXPathQuery(metadata)
    val metadataInstance: IDravivoObject =
      core.retrieveXPathQuery(ctx, xPathQuery).asScala.headOption match {
        case Some(metadata) => metadata
        case None           => core.instantiate(ctx, DATABROKER_ENTITY_METADATA_TABLE)
      }
    val convertedMetadata: String = convertMetadata(mappingsHolder)
    metadataInstance.setValue(ctx, "EntityId", metadata.getModelGUID.toString)
    metadataInstance.setValue(ctx, "MemberDetails", convertedMetadata)
    core.commit(ctx, metadataInstance)
  }

  def validateDefinitionAndResetOffsets(groupId: String): Unit = {
    // Entities whose meta object lookup throws are dropped here, so they are neither compared nor
    // stored.
    val consumedEntities: Map[(String, EntityAttributeMapping), IMetaObject] = topicsToAttributes.flatMap { entity =>
      val metaObject: Option[IMetaObject] =
        try { Some(core.getMetaObject(entity._2.entityName)) }
        catch { case _: Throwable => None }
      metaObject.map(metaObj => entity -> metaObj)
    }
    // Entities with no stored record yet, as on a first run, are absent here, so they trigger no
    // reset.
    val retrievedAttributes: Map[(String, EntityAttributeMapping), IDravivoObject] = consumedEntities.flatMap {
      case (entity, metaObj) =>
        val xPathQuery = AttributeChangeDetector.buildXPathQuery(metaObj)
        core
          .retrieveXPathQuery(ctx, xPathQuery)
          .asScala
          .headOption
          .map(entityMetadata => entity -> entityMetadata)
    }

    retrievedAttributes.foreach { case ((topicName, entityMapping), entityMetadata) =>
      val attributes: String = entityMetadata.getValue(ctx, "MemberDetails")
      if (isMetadataChanged(attributes, entityMapping))
        resetOffsets(topicName, groupId)
    }

    // Storing runs after all comparisons, so the next run compares against the current mapping; it
    // also creates records for first-seen entities.
    consumedEntities.foreach { case ((_, entityMapping), metaObject) => storeMetadata(metaObject, entityMapping) }
    kafkaAdmin.close()
  }
}
