/*
 * Holds a fixed table from four string keys to ClassInfo entries, each pairing a Kafka model class
 * with its companion factory.
 */
package com.dravivo.databroker.model

import com.dravivo.databroker.model.kafka._
import com.dravivo.modelstorage._

// Maps model type names to the implementing class and its factory.
object ModelClassMap {
  /**
   * Built when ModelClassMap is first accessed; apply _ turns each companion apply into a function
   * value, and an unknown key gives None from get.
   */
  val classes = Map(
    "Kafka$ConsumedKafkaService" -> new ClassInfo(classOf[ModelConsumedKafkaService], ModelConsumedKafkaService.apply _),
    "Kafka$KafkaMappedValue" -> new ClassInfo(classOf[ModelKafkaMappedValue], ModelKafkaMappedValue.apply _),
    "Kafka$KafkaRemoteEntitySource" -> new ClassInfo(classOf[ModelKafkaRemoteEntitySource], ModelKafkaRemoteEntitySource.apply _),
    "Kafka$PublishedKafkaService" -> new ClassInfo(classOf[ModelPublishedKafkaService], ModelPublishedKafkaService.apply _)
  )
}
