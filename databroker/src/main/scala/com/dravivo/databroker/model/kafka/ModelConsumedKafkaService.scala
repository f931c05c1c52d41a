package com.dravivo.databroker.model.kafka

import com.dravivo.model.projects.ModelDocument

/**
 * A ConsumedKafkaService document: the constants that hold the broker's URL and credentials, and the EDMX
 * metadata of the remote entities.
 */
case class ModelConsumedKafkaService(properties: java.util.Map[String, AnyRef]) extends ModelDocument(properties) {
  def getBrokerUrl: String = properties.get("brokerUrl").asInstanceOf[String]
  def getBrokerUsername: String = properties.get("brokerUsername").asInstanceOf[String]
  def getBrokerPassword: String = properties.get("brokerPassword").asInstanceOf[String]
  def getMetadata: String = properties.get("metadata").asInstanceOf[String]
}
