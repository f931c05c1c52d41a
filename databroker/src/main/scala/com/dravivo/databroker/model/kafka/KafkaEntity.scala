/*
 * Describes a model entity as seen through its Kafka remote source, with entity, remote and topic
 * names. The companion's apply builds one from a model entity and its source, keeping only the
 * attributes whose value casts to a Kafka mapped value.
 */
package com.dravivo.databroker.model.kafka

import com.dravivo.integration.util.CastExtensions.SafeCast
import com.dravivo.model.domainmodels._

case class KafkaEntity(
  entity: String,
  remoteName: String,
  topicName: String,
  attributes: Vector[KafkaAttribute]
)

object KafkaEntity {
  def apply(
    modelEntity: ModelEntity,
    source: ModelKafkaRemoteEntitySource,
    remoteEntities: RemoteEntities
  ): KafkaEntity = {

    import scala.jdk.CollectionConverters._

    // Only attributes mapped to a Kafka value become Kafka attributes
    def kafkaAttribute(attr: ModelAttribute): Option[KafkaAttribute] = {
      attr.getValue.as[ModelKafkaMappedValue] map { mappedValue =>
        // Each attribute is keyed by the entity's qualified name joined to the attribute name with
        // a dot, so entity "a.Order" with attribute "id" gives "a.Order.id".
        KafkaAttribute(
          mappedValue,
          s"${modelEntity.getQualifiedName}.${attr.getName}"
        )
      }
    }

    // Attribute order follows the model; an entity with no mapped attributes yields an empty
    // vector.
    val attributes = modelEntity.getAttributes.asScala.toVector
      .flatMap(kafkaAttribute)

    new KafkaEntity(
      entity = modelEntity.getQualifiedName,
      remoteName = source.getRemoteName,
      topicName = source.getTopicName,
      attributes = attributes
    )
  }
}
