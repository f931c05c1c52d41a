package com.dravivo.databroker.model

import kotlinx.serialization.Serializable

/**
 * Describes a pub configuration
 */
@Serializable
data class PublishConfigV1(
    /**
     * A list of events
     */
    val events: List<EventV1>
)
