/*
 * Defines the serializable version-1 client configuration, with optional publish and subscribe
 * sections. Helpers on its companion recognize 1.x version strings and give the default version.
 */
package com.dravivo.databroker.model

import com.dravivo.databroker.utils.exceptions.ConfigMapException
import kotlinx.serialization.Serializable

@Serializable
data class ClientConfigurationV1(
        val version: String,
        val publish: PublishConfigV1? = null,
        val subscribe: SubscribeConfigV1? = null
) {
    companion object {}
}

/**
 * Returns the first event that matches both name and channel, and throws ConfigMapException if
 * none matches.
 */
fun List<EventV1>.getEvent(eventName: String, channelId: String): EventV1 {
    this.forEach {
        if (it.eventName == eventName && it.channel == channelId) {
            return it
        }
    }
    throw ConfigMapException("Event $eventName with channel:$channelId was not found in ClientConfiguration")
}

fun ClientConfigurationV1.Companion.isV1(version: String): Boolean {
    if (version.isNotBlank()) {
        val v = version.replace("\"", "")
        // The version needs "1.", at least one character, then a dot: "1.0.0" matches, but "1.0"
        // and "10.0.0" do not.
        val regex = Regex("1\\..+\\..*")
        if (regex matches v ) {
            return true
        }
    }

    return false
}

fun ClientConfigurationV1.Companion.defaultVersion(): String {
    return "1.0.0"
}
