/*
 * Drives the daily quota by hand through the UsageLimiter counters. Publishing is refused once the
 * user count reaches the limit. With the system count at the limit, the consumer stops. Running
 * the limit scheduler's task directly resets the day, and the waiting event is then handled.
 */
package com.dravivo.databroker.services

import com.dravivo.databroker.TestApp
import com.dravivo.databroker.utils.ConfigurationProvider
import com.dravivo.databroker.utils.CoreProxyImpl
import com.dravivo.databroker.utils.UsageLimiter
import com.dravivo.databroker.utils.exceptions.LimitReachedException
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import java.util.concurrent.TimeUnit

class DailyLimitTest {
    /**
     * Returns null when nothing is handled within 60 seconds, so an assertEquals on it fails
     * instead of hanging.
     */
    private fun handledCustomer() = TestApp.handled.poll(60, TimeUnit.SECONDS)?.getValue<String>(TestApp.context, "Customer")

    @Test
    fun `a used-up day refuses publishing and stops consumers until the midnight reset`() {
        SubscriptionService.instantiateSubscriptionService(ConfigurationProvider(CoreProxyImpl), TestApp.context, CoreProxyImpl)
            .registerSubscription("App.OrderPlaced", "App.OrderPlaced", "OrderPlaced", "App.HandleOrder", true)
        TestApp.publish(1, "Ada")
        assertEquals("Ada", handledCustomer())

        // The test's own call uses up the day's counts.
        UsageLimiter.userEventsUsageCount.set(UsageLimiter.messageLimit)
        UsageLimiter.systemEventsUsageCount.set(UsageLimiter.messageLimit)
        // schedulePublish checks the user count against the limit before committing anything, so
        // this order never reaches the outbox.
        assertThrows(LimitReachedException::class.java) { TestApp.publish(2, "Refused") }
        // Dropping only the user count lets Grace be scheduled while the system count stays at the
        // limit.
        UsageLimiter.userEventsUsageCount.set(1)
        TestApp.publish(3, "Grace")
        TestApp.waitFor("the consumer to stop") { TestApp.core.logLines.firstOrNull { it.contains("daily limit of 1000 events have been reached") } }
        // Five quiet seconds show that Grace is held back rather than handled.
        assertNull(TestApp.handled.poll(5, TimeUnit.SECONDS))

        // Running the scheduler's task here does the midnight reset without waiting; after it,
        // Grace comes through.
        UsageLimiter.limitScheduler!!.run()
        assertEquals("Grace", handledCustomer())
    }
}
