/*
 * Holds a serializable client configuration whose publish and subscribe sections default to null,
 * plus name lookups over service lists. getEventViaService finds the service, then the event
 * within it, and throws ConfigMapException when either name is absent.
 */
package com.dravivo.databroker.model

import com.dravivo.databroker.utils.exceptions.ConfigMapException
import kotlinx.serialization.Serializable

@Serializable
data class ClientConfiguration(
    val publish: PublishConfig? = null,
    val subscribe: SubscribeConfig? = null
)

/**
 * A linear scan returns the first service with a matching name, so later duplicates are ignored.
 */
fun List<Service>.getService(serviceName: String): Service {
    for (service in this) {
        if (service.serviceName == serviceName) return service
    }
    throw ConfigMapException("Service with name $serviceName was not found in the service map")
}

/**
 * The serviceName parameter only fills the error message and does not filter the events.
 */
fun List<Event>.getEvent(serviceName: String, eventName: String): Event {
    for (event in this) {
        if (event.eventName == eventName) return event
    }
    throw ConfigMapException(
        "Event with name $eventName" +
            " was not found in service $serviceName from the service map"
    )
}

fun List<Service>.getEventViaService(
    serviceName: String,
    eventName: String
) = getService(serviceName).events.getEvent(serviceName, eventName)
