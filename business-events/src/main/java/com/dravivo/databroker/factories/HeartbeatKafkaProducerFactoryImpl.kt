/*
 * Creates a Kafka producer for heartbeat CloudEvents. It starts from the configuration provider's
 * properties and overrides acknowledgement, batching, timeouts and the client id.
 */
package com.dravivo.databroker.factories

import com.dravivo.databroker.utils.ConfigurationProvider

import io.cloudevents.CloudEvent
import io.cloudevents.kafka.CloudEventSerializer

import org.apache.kafka.clients.producer.KafkaProducer
import org.apache.kafka.clients.producer.Producer
import org.apache.kafka.clients.producer.ProducerConfig
import org.apache.kafka.common.serialization.StringSerializer

object HeartbeatKafkaProducerFactoryImpl: EventPublisherFactory {

    override fun create(configurationProvider: ConfigurationProvider): Producer<String, CloudEvent> {
        val props = configurationProvider.getProperties()
        // The send waits only for the partition leader's write, not for replicas.
        props.put(ProducerConfig.ACKS_CONFIG, "1")
        // Each record is sent at once, without waiting to batch.
        props.put(ProducerConfig.LINGER_MS_CONFIG, 0)

        // Short timeouts so a heartbeat fails fast instead of being retried
        props.put(ProducerConfig.REQUEST_TIMEOUT_MS_CONFIG, 4000)
        // Kafka requires the delivery timeout to be at least linger plus request timeout, here 0 +
        // 4000 ≤ 5000.
        props.put(ProducerConfig.DELIVERY_TIMEOUT_MS_CONFIG, 5000)
        props.put(ProducerConfig.CLIENT_ID_CONFIG, "heartbeat-service")

        return KafkaProducer<String, CloudEvent>(props, StringSerializer(), CloudEventSerializer())
    }
}
