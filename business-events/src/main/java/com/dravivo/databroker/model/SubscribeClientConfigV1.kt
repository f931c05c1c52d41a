package com.dravivo.databroker.model

import kotlinx.serialization.Serializable

/**
 * Client settings for a subscriber; the prefix may be omitted from input.
 */
@Serializable
data class SubscribeClientConfigV1(
    /**
     * Prefix for the generated Consumer Group Id.
     */
    val consumerGroupIdPrefix: String? = null
)
