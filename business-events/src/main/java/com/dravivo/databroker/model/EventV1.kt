/*
 * Serializable event identified by name and channel; topic and partialTopic may be omitted from
 * input and then default to null.
 */
package com.dravivo.databroker.model

import kotlinx.serialization.Serializable

@Serializable
data class EventV1(
    val eventName: String,
    val channel: String,
    val topic: String? = null,
    val partialTopic: String? = null
)
