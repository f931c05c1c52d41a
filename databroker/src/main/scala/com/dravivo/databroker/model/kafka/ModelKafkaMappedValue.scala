package com.dravivo.databroker.model.kafka

/**
 * The value of an attribute filled from the remote entity's field of this remote name.
 */
case class ModelKafkaMappedValue(properties: java.util.Map[String, AnyRef]) {
  def getRemoteName: String = properties.get("remoteName").asInstanceOf[String]
}
