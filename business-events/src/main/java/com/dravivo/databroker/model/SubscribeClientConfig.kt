/*
 * Serializable client settings holding an optional consumer group id prefix, which is null when
 * omitted from input.
 */
package com.dravivo.databroker.model

import kotlinx.serialization.Serializable

@Serializable
data class SubscribeClientConfig(
    val consumerGroupIdPrefix: String? = null
)
