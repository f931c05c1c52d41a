/*
 * Builds Kafka consumers with string keys and Avro-decoded DravivoWrapper values, exposed as an
 * OSGi component behind StreamingConsumerFactory. Each call assembles fresh properties and adds
 * SCRAM-SHA-512 login over SASL_SSL only when both credentials are non-blank.
 */
package com.dravivo.databroker.factories

import com.dravivo.databroker.utils.DravivoWrapper
import org.apache.kafka.clients.consumer.{Consumer, KafkaConsumer}
import com.sksamuel.avro4s.DataFormat
import com.sksamuel.avro4s.kafka.GenericSerde
import org.apache.kafka.common.serialization.StringDeserializer
import org.osgi.service.component.annotations.{Activate, Component}

@Component
class KafkaConsumerFactory @Activate()
  extends StreamingConsumerFactory {

  override def instantiateConsumer(server: String, groupId: String, username: Option[String], password: Option[String]): Consumer[String, DravivoWrapper] = {
    val autoOffsetReset  = "earliest"
    // With auto-commit off, offsets advance only when the caller commits them; otherwise a
    // restarted group rereads from the earliest offset.
    val enableAutoCommit = false
    val keyDeserializer  = classOf[StringDeserializer].getCanonicalName

    val properties = new java.util.Properties()
    properties.put("bootstrap.servers", server)
    properties.put("group.id", groupId)
    properties.put("auto.offset.reset", autoOffsetReset)
    // The ascription boxes the Scala Boolean, since Properties.put takes an Object.
    properties.put("enable.auto.commit", enableAutoCommit: java.lang.Boolean)
    properties.put("key.deserializer", keyDeserializer)
    // Runs only when both options are present and non-blank after trimming; a username of Some("
    // ") skips it, leaving an unauthenticated connection.
    for (user <- username.filter(_.trim.nonEmpty); secret <- password.filter(_.trim.nonEmpty)) {
      properties.put("sasl.jaas.config",
        s"""org.apache.kafka.common.security.scram.ScramLoginModule required username="$user" password="$secret";""")
      properties.put("sasl.mechanism", "SCRAM-SHA-512")
      properties.put("security.protocol", "SASL_SSL")
    }

    // The value deserializer is given directly; the Avro serde derives schema, encoder and decoder for DravivoWrapper
    new KafkaConsumer[String, DravivoWrapper](
      properties,
      null,
      new GenericSerde[DravivoWrapper](DataFormat)
    )
  }

}
