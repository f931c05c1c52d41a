package com.dravivo.databroker.model

import kotlinx.serialization.Serializable

/**
 * Describes a subscriber configuration
 */
@Serializable
data class SubscribeConfigV1(
    /**
     * A list of events to subscribe to
     */
    val events: List<EventV1>,

    /**
     * A client configuration
     */
    val clientConfig: SubscribeClientConfigV1? = null,
)
