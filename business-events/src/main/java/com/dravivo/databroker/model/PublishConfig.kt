/*
 * Serializable root configuration listing the services whose events are published.
 */
package com.dravivo.databroker.model

import kotlinx.serialization.Serializable

@Serializable
data class PublishConfig(val services: List<Service>)
