/*
 * Lists the system attribute names that the CloudEvent deserializer fills in on each business
 * event object.
 */
package com.dravivo.databroker.utils

enum class BusinessEventAttribute(val attributeName: String) {
    SourceName("SourceName"),
    ServiceName("ServiceName"),
    Channel("Channel"),
    Subject("Subject"),
    EventName("EventName"),
    EventId("EventId"),
    PublishedTimestamp("PublishedTimestamp"),
    ConsumedTimestamp("ConsumedTimestamp")
}
