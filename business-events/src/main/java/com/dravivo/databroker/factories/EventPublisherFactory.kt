/*
 * Builds a Kafka producer that sends CloudEvent values under string keys, starting from the
 * provider's properties and then forcing its delivery settings over them.
 */
package com.dravivo.databroker.factories

import com.dravivo.databroker.utils.ConfigurationProvider

import io.cloudevents.CloudEvent
import io.cloudevents.kafka.CloudEventSerializer

import org.apache.kafka.clients.producer.KafkaProducer
import org.apache.kafka.clients.producer.Producer
import org.apache.kafka.clients.producer.ProducerConfig
import org.apache.kafka.common.serialization.StringSerializer

interface EventPublisherFactory {
    fun create(configurationProvider: ConfigurationProvider): Producer<String, CloudEvent>

    object EventPublisherFactoryImpl: EventPublisherFactory {

        override fun create(configurationProvider: ConfigurationProvider): Producer<String, CloudEvent> {
            // Any acks or idempotence value already in these properties is overwritten by the puts
            // below.
            val props = configurationProvider.getProperties()
            // Kafka requires acks "all" for idempotence, which keeps retries from writing
            // duplicate records to a partition.
            props.put(ProducerConfig.ACKS_CONFIG, "all")
            props.put(ProducerConfig.ENABLE_IDEMPOTENCE_CONFIG, true)

            // The serializer instances given here take the place of any serializer classes named
            // in the properties.
            return KafkaProducer<String, CloudEvent>(props, StringSerializer(), CloudEventSerializer())
        }
    }
}
