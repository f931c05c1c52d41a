/*
 * Checks two model helpers against literal inputs. A JSON map from "Service.Event" keys to ids
 * becomes ServiceNameAndEventName pairs, and malformed keys or values raise
 * PublishedEventEnvironmentMapException. The service-based event look-up returns the event's topic
 * or raises ConfigMapException.
 */
package com.dravivo.databroker.model

import com.dravivo.databroker.utils.exceptions.ConfigMapException
import com.dravivo.databroker.utils.exceptions.PublishedEventEnvironmentMapException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

class PublishedEventEnvironmentMapTest {
    /**
     * The expected id is the map's dashed value with its dashes removed: 32 hex digits.
     */
    private val id = "0123456789abcdef0123456789abcdef"

    @Test
    fun `a valid map gives service and event pairs, a bad key or value is refused`() {
        val map = JsonObject(mapOf("Orders.OrderPlaced" to JsonPrimitive("01234567-89ab-cdef-0123-456789abcdef")))
        // "Orders.OrderPlaced" splits at the dot into service "Orders" and event "OrderPlaced",
        // and the dashed value comes back as the undashed id.
        assertEquals(mapOf(ServiceNameAndEventName("Orders", "OrderPlaced") to id), map.toPublishedEventEnvironmentMap())

        assertThrows(PublishedEventEnvironmentMapException::class.java) {
            // A key with three dot-separated parts is refused, even with the 32-digit id as its
            // value.
            JsonObject(mapOf("Orders.v1.OrderPlaced" to JsonPrimitive(id))).toPublishedEventEnvironmentMap()
        }
        assertThrows(PublishedEventEnvironmentMapException::class.java) {
            // A four-character value is refused as an id.
            JsonObject(mapOf("Orders.OrderPlaced" to JsonPrimitive("0123"))).toPublishedEventEnvironmentMap()
        }
    }

    @Test
    fun `the version-0 look-up finds an event through its service and refuses an unknown service`() {
        val services = listOf(Service("Orders", "1.0", listOf(Event("OrderPlaced", topic = "orders"))))
        assertEquals("orders", services.getEventViaService("Orders", "OrderPlaced").topic)
        // The lookup goes through the service name first, so an unknown service fails even though
        // the event name exists.
        assertThrows(ConfigMapException::class.java) { services.getEventViaService("Billing", "OrderPlaced") }
    }
}
