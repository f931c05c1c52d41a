/*
 * Serializable payload whose JSON forms the data of each heartbeat ping event.
 */
package com.dravivo.databroker.services

import kotlinx.serialization.Serializable

@Serializable
data class HeartbeatProducerEvent(val message: String)
