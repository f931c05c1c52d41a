/*
 * Parses a JSON object keyed as "service.event" into a map from ServiceNameAndEventName to a
 * 32-character string with hyphens removed. Any malformed key or non-string value throws
 * PublishedEventEnvironmentMapException, so the whole parse fails.
 */
package com.dravivo.databroker.model

import com.dravivo.databroker.utils.exceptions.PublishedEventEnvironmentMapException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

typealias PublishedEventEnvironmentMap = Map<ServiceNameAndEventName, String>

fun emptyPublishedEventEnvironmentMap() = mapOf<ServiceNameAndEventName, String>()

fun JsonObject.toPublishedEventEnvironmentMap(): PublishedEventEnvironmentMap {
    return entries.associate {
        // Exactly one dot is required, so "orders.created" passes while "orders" or "a.b.c" throw.
        if (it.key.count { c -> c == '.' } != 1) {
            throw PublishedEventEnvironmentMapException("Key should contain one full stop between the service name and the event name, was: ${it.key}")
        }
        val serviceName = it.key.substringBefore(".")
        val eventName = it.key.substringAfter(".")
        val value = it.value
        if (value is JsonPrimitive && value.isString) {
            // Hyphens are stripped before the length check, so a 36-character value containing
            // four hyphens reduces to 32 and passes.
            val trimmedValue = value.content.replace("-", "")
            if (trimmedValue.length != 32) {
                throw PublishedEventEnvironmentMapException("Value in map was not the right size: $value")
            }
            return@associate Pair(ServiceNameAndEventName(serviceName, eventName), trimmedValue)
        } else {
            throw PublishedEventEnvironmentMapException("Value in map was not a string: $value")
        }
    }
}
