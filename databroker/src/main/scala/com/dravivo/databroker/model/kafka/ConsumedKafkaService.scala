/*
 * Turns a consumed Kafka service from the model into a plain case class holding its broker
 * credentials, metadata and entities.
 */
package com.dravivo.databroker.model.kafka

case class ConsumedKafkaService(
  brokerUrl: String,
  brokerUsername: String,
  brokerPassword: String,
  metadata: String,
  kafkaEntities: Vector[KafkaEntity],
)

object ConsumedKafkaService {

  def apply(model: ModelConsumedKafkaService, remoteEntities: RemoteEntities): ConsumedKafkaService =
    new ConsumedKafkaService(
      model.getBrokerUrl,
      model.getBrokerUsername,
      model.getBrokerPassword,
      model.getMetadata,
      remoteEntities.findEntities(model.getQualifiedName).map {
        // Each pair found under the service's qualified name becomes a KafkaEntity that shares the
        // same RemoteEntities lookup.
        case (modelEntity, source) =>
          KafkaEntity(modelEntity, source, remoteEntities)
        },
    )
}
