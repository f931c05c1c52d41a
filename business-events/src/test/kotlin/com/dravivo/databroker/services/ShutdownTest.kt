/*
 * Checks that a registered consumer starts, that SubscriptionService.shutdownService closes it,
 * and that a later instantiate call then returns a different service instance.
 */
package com.dravivo.databroker.services

import com.dravivo.databroker.TestApp
import com.dravivo.databroker.utils.ConfigurationProvider
import com.dravivo.databroker.utils.CoreProxyImpl
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Test

class ShutdownTest {
    private fun instantiate() = SubscriptionService.instantiateSubscriptionService(ConfigurationProvider(CoreProxyImpl), TestApp.context, CoreProxyImpl)

    @Test
    fun `shutdownService closes the consumers and a new service can be created`() {
        val service = instantiate()
        service.registerSubscription("App.OrderPlaced", "App.OrderPlaced", "OrderPlaced", "App.HandleOrder", true)
        // Registration starts the consumer asynchronously, so the test waits for its log line
        // before shutting down.
        TestApp.waitFor("the consumer to start") { TestApp.core.logLines.firstOrNull { it.contains("Starting consumer OrderPlaced") } }

        SubscriptionService.shutdownService()

        TestApp.waitFor("the consumer to close") { TestApp.core.logLines.firstOrNull { it.contains("Closing consumer OrderPlaced") } }
        // A distinct instance shows that shutdown dropped the previous service.
        assertNotSame(service, instantiate())
    }
}
