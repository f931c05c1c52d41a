/*
 * Publishes one order, reads it back from the "orders" topic as a CloudEvent and checks its data,
 * type and service extension. It then waits for the outbox to empty, because the background delete
 * runs only after a confirmed send.
 */
package com.dravivo.databroker.services

import com.dravivo.databroker.TestApp
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ProducerServiceTest {
    @Test
    fun `a published object reaches the topic as a CloudEvent and its outbox object is deleted`() {
        TestApp.publish(7, "Ada")

        val event = TestApp.firstEvent("orders")
        val data = Json.parseToJsonElement(String(event.data!!.toBytes())).jsonObject

        assertEquals("7", data["Number"]!!.jsonPrimitive.content)
        assertEquals("Ada", data["Customer"]!!.jsonPrimitive.content)
        // BigDecimal "12.50" comes back with eight decimal places, "12.50000000".
        assertEquals("12.50000000", data["Total"]!!.jsonPrimitive.content)
        assertEquals("OrderPlaced", event.type)
        // The service extension carries the published entity's name.
        assertEquals("App.OrderPlaced", event.getExtension("service"))
        // takeIf turns false into null, so waitFor keeps polling until no Outbox object is left.
        TestApp.waitFor("the outbox to empty") { TestApp.core.objects("BusinessEvents.Outbox").isEmpty().takeIf { it } }
    }
}
