package com.dravivo.databroker.model

import kotlinx.serialization.Serializable

@Serializable
data class ClientConfigurationV1(
        val version: String,
        val publish: PublishConfigV1? = null,
        val subscribe: SubscribeConfigV1? = null
) {
    /**
     * This empty companion lets isV1 and defaultVersion be declared as extensions.
     */
    companion object {}
}
