/*
 * Builds a Kafka consumer with String keys and CloudEvent values for one consumer group. It writes
 * the group, commit, offset-reset and timeout settings into the caller's Properties object, so
 * that object is changed. Values are decoded by a FixingCloudEventDeserializer built with the
 * given coreProxy.
 */
package com.dravivo.databroker.factories

import com.dravivo.databroker.interfaces.CoreProxy
import com.dravivo.databroker.serializer.FixingCloudEventDeserializer

import io.cloudevents.CloudEvent

import java.util.Properties

import org.apache.kafka.clients.consumer.Consumer
import org.apache.kafka.clients.consumer.ConsumerConfig
import org.apache.kafka.clients.consumer.KafkaConsumer
import org.apache.kafka.common.serialization.StringDeserializer

interface EventConsumerFactory {
    fun instantiate(props: Properties, groupId: String, consumeFromBeginning: Boolean, coreProxy: CoreProxy): Consumer<String, CloudEvent>

    object EventConsumerFactoryImpl: EventConsumerFactory {

        override fun instantiate(props: Properties, groupId: String, consumeFromBeginning: Boolean, coreProxy: CoreProxy): KafkaConsumer<String, CloudEvent> {
            props[ConsumerConfig.GROUP_ID_CONFIG] = groupId
            // With auto-commit off, offsets move only when the consumer is committed explicitly,
            // so uncommitted records are redelivered after a restart or rebalance.
            props[ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG] = "false"

            // The reset policy only applies when the group has no valid committed offset.
            if (consumeFromBeginning) {
                props[ConsumerConfig.AUTO_OFFSET_RESET_CONFIG] = "earliest"
            } else {
                props[ConsumerConfig.AUTO_OFFSET_RESET_CONFIG] = "latest"
            }

            props[ConsumerConfig.SESSION_TIMEOUT_MS_CONFIG] = 30000
            // A 10 s heartbeat inside a 30 s session allows about three missed heartbeats before
            // the broker drops the consumer.
            props[ConsumerConfig.HEARTBEAT_INTERVAL_MS_CONFIG] = 10000

            return KafkaConsumer(props, StringDeserializer(), FixingCloudEventDeserializer(coreProxy));
        }
    }
}
