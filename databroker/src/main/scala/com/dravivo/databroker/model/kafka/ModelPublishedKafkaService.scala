package com.dravivo.databroker.model.kafka

import com.dravivo.model.projects.ModelDocument

/**
 * A PublishedKafkaService document; the consumer side only registers it.
 */
case class ModelPublishedKafkaService(properties: java.util.Map[String, AnyRef]) extends ModelDocument(properties)
