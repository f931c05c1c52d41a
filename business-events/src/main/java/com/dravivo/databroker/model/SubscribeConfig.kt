/*
 * Serializable subscription settings with a required list of services and optional client
 * settings, which are null when omitted.
 */
package com.dravivo.databroker.model

import kotlinx.serialization.Serializable

@Serializable
data class SubscribeConfig(val services: List<Service>, val clientConfig: SubscribeClientConfig? = null)
