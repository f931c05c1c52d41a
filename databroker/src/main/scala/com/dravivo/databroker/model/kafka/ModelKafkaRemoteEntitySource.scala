package com.dravivo.databroker.model.kafka

/**
 * The source of an entity whose objects come from Kafka: the remote entity, its topic and the qualified name
 * of the ConsumedKafkaService document.
 */
case class ModelKafkaRemoteEntitySource(properties: java.util.Map[String, AnyRef]) {
  def getRemoteName: String = properties.get("remoteName").asInstanceOf[String]
  def getTopicName: String = properties.get("topicName").asInstanceOf[String]
  def getSourceDocument: String = properties.get("sourceDocument").asInstanceOf[String]
}
