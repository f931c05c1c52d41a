/*
 * Serializable description of one service: its name, version string and events.
 */
package com.dravivo.databroker.model

import kotlinx.serialization.Serializable

@Serializable
data class Service(
    val serviceName: String,
    val version: String,
    val events: List<Event>
)
