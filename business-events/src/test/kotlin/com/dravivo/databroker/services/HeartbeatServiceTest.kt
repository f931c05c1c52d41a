/*
 * Checks that publishing starts the heartbeat: a JSON ping goes to the heartbeat topic, and a
 * gauge records the connection state. heartbeatGauge is shared by the other heartbeat tests and
 * waits until the gauge equals an exact value.
 */
package com.dravivo.databroker.services

import com.dravivo.databroker.TestApp
import com.dravivo.metrics.Gauge
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** The first heartbeat comes 10 seconds after start. */
fun heartbeatGauge(value: Double) = TestApp.waitFor("the heartbeat gauge at $value") {
    (TestApp.core.metrics.find("event_broker_module_heartbeat", emptyMap()) as Gauge?)?.value?.takeIf { it == value }
}

class HeartbeatServiceTest {
    @Test
    fun `an app that publishes sends a ping to the heartbeat topic and records itself connected`() {
        TestApp.core.setConstant("BusinessEvents.EnableHeartbeat", true)
        TestApp.core.setConstant("BusinessEvents.GenerateMetrics", true)
        // Publishing creates the shared producer, and getProducerInstance starts the heartbeat.
        TestApp.publish(1, "Ada")

        val ping = TestApp.firstEvent("_mx_heartbeat_producer_connection")

        assertEquals("""{"message":"ping"}""", String(ping.data!!.toBytes()))
        // 1.0 is the connected value; HeartbeatWithoutServerTest expects -2.0 when no broker is
        // set.
        heartbeatGauge(1.0)
    }
}
