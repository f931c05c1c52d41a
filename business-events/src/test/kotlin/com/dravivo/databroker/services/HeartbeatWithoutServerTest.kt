/*
 * Blanks ServerUrl and expects subscription setup to fail with ConfigurationException. The
 * heartbeat should still record -2.0 and log an ERROR line naming the empty ServerUrl.
 */
package com.dravivo.databroker.services

import com.dravivo.databroker.TestApp
import com.dravivo.databroker.utils.ConfigurationProvider
import com.dravivo.databroker.utils.CoreProxyImpl
import com.dravivo.databroker.utils.exceptions.ConfigurationException
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

class HeartbeatWithoutServerTest {
    @Test
    fun `with a blank ServerUrl the heartbeat records broker not enabled and logs the error`() {
        TestApp.core.setConstant("BusinessEvents.EnableHeartbeat", true)
        TestApp.core.setConstant("BusinessEvents.GenerateMetrics", true)
        // TestApp set ServerUrl to the embedded broker, and this test overwrites it with an empty
        // string.
        TestApp.core.setConstant("BusinessEvents.ServerUrl", "")

        assertThrows(ConfigurationException::class.java) {
            SubscriptionService.instantiateSubscriptionService(ConfigurationProvider(CoreProxyImpl), TestApp.context, CoreProxyImpl)
        }

        // -2.0 is the gauge value the test name calls broker not enabled, as opposed to 1.0 for
        // connected.
        heartbeatGauge(-2.0)
        TestApp.waitFor("the error") { TestApp.core.logLines.firstOrNull { it.startsWith("ERROR") && it.contains("ServerUrl is empty") } }
    }
}
