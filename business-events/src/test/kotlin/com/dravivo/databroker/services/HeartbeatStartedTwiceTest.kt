/*
 * Starts the heartbeat from both the subscription side and the publish side. After the first
 * success, it counts the success log lines to show that only one heartbeat loop runs.
 */
package com.dravivo.databroker.services

import com.dravivo.databroker.TestApp
import com.dravivo.databroker.utils.ConfigurationProvider
import com.dravivo.databroker.utils.CoreProxyImpl
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class HeartbeatStartedTwiceTest {
    @Test
    fun `an app that subscribes and publishes starts the heartbeat twice and keeps one running`() {
        TestApp.core.setConstant("BusinessEvents.EnableHeartbeat", true)
        TestApp.core.setConstant("BusinessEvents.GenerateMetrics", true)
        SubscriptionService.instantiateSubscriptionService(ConfigurationProvider(CoreProxyImpl), TestApp.context, CoreProxyImpl)
        TestApp.publish(1, "Ada")

        heartbeatGauge(1.0)
        // A second running heartbeat would log another success within these five seconds.
        Thread.sleep(5_000)
        // Exactly one line is expected; two would mean both starts kept a loop running.
        assertEquals(1, TestApp.core.logLines.count { it.contains("Heartbeat check successful") })
    }
}
