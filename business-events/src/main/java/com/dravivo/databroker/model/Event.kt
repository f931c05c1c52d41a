package com.dravivo.databroker.model

import kotlinx.serialization.Serializable

/**
 * The class to be used in the service map.
 * It is used to provide service(s) with event(s),
 * which then contain info about the channel to be used.
 */
@Serializable
data class Event(
    val eventName: String,
    val channel: String? = null,
    val topic: String? = null
)
