package com.dravivo.databroker.utils

import com.dravivo.databroker.interfaces.CoreProxy
import com.dravivo.logging.LogLevel
import io.cloudevents.CloudEvent
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.Date
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.ceil

/**
 * Usage limiter tracks the consume activity created by user* and sys* events.
 *
 * On reset time
 *    Reset usage count at the start of the next day
 *
 */
object UsageLimiter {
    /**
     * When false, the update functions return without counting and no reset task is created.
     */
    internal var limitsApplied = false
    private val timer: Timer = Timer("LimitTimer")
    internal var limitScheduler: TimerTask? = null
    private val clock: Clock = Clock.systemDefaultZone()
    /**
     * Byte size of one counted system message.
     */
    private const val messageCapSize:Int = 65536
    const val messageLimit:Int = 1_000
    internal val systemEventsUsageCount = AtomicInteger(0)
    internal val userEventsUsageCount = AtomicInteger(1)

    /**
    * Ensure the timer is stopped on shutdown
     */
    val shutdownHook = Runtime.getRuntime().addShutdownHook(object: Thread() {
        override fun run() {
            limitScheduler?.cancel()
            timer.cancel()
        }
    })

    /**
     * Apply consume limits
     */
    internal fun applyLimits(hasLimitsApplied:Boolean) {
        limitsApplied = hasLimitsApplied
    }

    /**
     * Instantiate limit scheduler
     */
    internal fun instantiateLimitScheduler(coreProxy: CoreProxy) {
        // The lock ensures only one reset task is scheduled. If limits are off,
        // createLimitScheduler returns null, so a later call tries again.
        if(limitScheduler == null) {
            synchronized(this) {
                if(limitScheduler == null) limitScheduler = createLimitScheduler(coreProxy)
            }
        }
    }

    /**
     * Update count based on the size of the event. SystemEvents limit changes based on size
     */
    internal fun updateSystemUsageCount(event:CloudEvent) : Int {
        // Avoid computing message count when limitations are not used
        if(!limitsApplied) return 0
        val eventSize= event.data?.toBytes()?.size ?: 0
        // 0 bytes or no data counts 0, 1 to 65536 bytes count 1, and 65537 bytes count 2.
        val messageCount = ceil(eventSize.toDouble()/ messageCapSize).toInt()
        return systemEventsUsageCount.addAndGet(messageCount)
    }

    /**
     * Update count by the count of messages. UserEvents limit changes based on the number of messages
     * Assuming the default event size budget
     */
    internal fun updateUserUsageCount() : Int{
        // Avoid computing message count when limitations are not used
        if(!limitsApplied) return 1
        // Each call counts as one message, whatever the event size.
        return userEventsUsageCount.addAndGet(1)
    }

    /**
     * Create limit scheduler that resets the usage counter
     */
    internal fun createLimitScheduler(coreProxy: CoreProxy) : TimerTask? {
        // Avoid creating scheduler when limitations are not in place
        if(!limitsApplied) return null
        // The first reset runs at the next midnight in the system zone, and later resets repeat
        // every 24 hours after that.
        val today: ZonedDateTime = LocalDate.now(clock).atStartOfDay(ZoneId.systemDefault())
        val resetTime: Instant = today.plusDays(1).toInstant()
        val task = object : TimerTask() {
            override fun run() {
                coreProxy.logger.log(LogLevel.DEBUG, "Resetting business events limits")
                systemEventsUsageCount.set(0)
                userEventsUsageCount.set(1) // Allows other 1k user messages
            }
        }
        timer.schedule(task, Date.from(resetTime), Duration.ofDays(1).toMillis())
        return task
    }

}
