/*
 * Holds each outbox attribute's name string, used by fromMxObjectToOutbox as setValue keys.
 */
package com.dravivo.databroker.utils

enum class OutboxtAttribute(val attributeName: String) {
    EventId("EventId"),
    ServiceName("ServiceName"),
    Channel("Channel"),
    EventName("EventName"),
    SourceName("SourceName"),
    Subject("Subject"),
    Payload("Payload"),
    Created("Created")
}
