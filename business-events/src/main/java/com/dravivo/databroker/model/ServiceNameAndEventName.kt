/*
 * Map key pairing a service with an event; toString rejoins them as "service.event".
 */
package com.dravivo.databroker.model

data class ServiceNameAndEventName(
    val serviceName: String,
    val eventName: String
) {
    override fun toString() = "$serviceName.$eventName"
}
