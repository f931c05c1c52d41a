/*
 * Pairs a mapped value's remote name with an attribute string supplied by the caller.
 */
package com.dravivo.databroker.model.kafka

case class KafkaAttribute(name: String, attribute: String)

object KafkaAttribute {

  def apply(model: ModelKafkaMappedValue, attribute: String): KafkaAttribute =
    new KafkaAttribute(model.getRemoteName, attribute)
}
