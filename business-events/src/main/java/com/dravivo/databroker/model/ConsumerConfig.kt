/*
 * Serializable settings naming the topic, channel and event that one consumer reads.
 */
package com.dravivo.databroker.model

import kotlinx.serialization.Serializable

/**
 * No field has a default, so decoding fails unless all seven are present.
 */
@Serializable
data class ConsumerConfig(
    val topic: String,
    val serviceName: String,
    val channel: String,
    val eventName: String,
    val eventHandler: String,
    val consumeFromBeginning: Boolean,
    val entityToConsume: String
)
