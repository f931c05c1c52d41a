/*
 * Pairs a Kafka consumer of CloudEvents with an atomically updatable lifecycle state, which starts
 * at CREATED unless another reference is supplied.
 */
package com.dravivo.databroker.services

import io.cloudevents.CloudEvent

import java.util.concurrent.atomic.AtomicReference

import org.apache.kafka.clients.consumer.Consumer

data class ConsumerDefinition(
    val consumer: Consumer<String, CloudEvent>,
    val state: AtomicReference<ConsumerState> = AtomicReference(ConsumerState.CREATED)
)
