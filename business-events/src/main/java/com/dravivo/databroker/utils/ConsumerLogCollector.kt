/*
 * Gathers consumer statistics and emits them as one INFO log entry. Callers record each microflow
 * trigger through triggered and each unhandled event through skip, then call optionallyLog with
 * the current subscriptions. Skipped entries that match a subscription are dropped before the
 * report is built. Nothing is logged when both collections are empty, and the interval only
 * appears in the message text.
 */
package com.dravivo.databroker.utils

import com.dravivo.logging.ILogNode
import com.dravivo.logging.LogLevel
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

class ConsumerLogCollector(private val interval: Long) {
    /**
     * Counts per LogEvent; merge adds 1 atomically, so concurrent triggers are not lost.
     */
    private val triggeredFlows = ConcurrentHashMap<LogEvent, Long>()
    private val skippedEvents = Collections.synchronizedSet(mutableSetOf<LogEvent>())

    fun triggered(logEvent: LogEvent) {
        triggeredFlows.merge(logEvent, 1L, Long::plus)
    }

    fun skip(serviceName: String, eventName: String) {
        skippedEvents.add(LogEvent(serviceName, eventName))
    }

    fun optionallyLog(subscriptions: Set<LogEvent>, logNode: ILogNode) {
        // Locks the caller's set while iterating it; each subscription is rebuilt from its service
        // and event names, the same form skip stores, before being removed.
        synchronized(subscriptions) {
            subscriptions.forEach { le ->
                skippedEvents.remove(LogEvent(le.serviceName, le.eventName))
            }
        }

        if (triggeredFlows.isEmpty() && skippedEvents.isEmpty()) return
        val builder = StringBuilder()
        val total = when(triggeredFlows.isEmpty()) {
            true -> 0L
            false -> triggeredFlows.values.reduce { acc, v -> acc.plus(v) }
        }
        builder.append("Total amount of times a microflow was triggered by an event in the past $interval seconds: $total").appendLine()
        triggeredFlows.forEach { (key, value) ->
            builder.append("\tEvent ${key.eventName} triggered ${value.asTimes()} (service: ${key.serviceName} / handler: ${key.eventHandler})").appendLine()
        }
        if (skippedEvents.isNotEmpty()) {
            builder.append("Some events were received but didn't trigger a microflow:").appendLine()
        }
        // Iterating a synchronizedSet requires locking on the set by hand.
        synchronized(skippedEvents) {
            skippedEvents.forEach {
                builder.append("\tEvent ${it.eventName} (service: ${it.serviceName})").appendLine()
            }
        }
        logNode.log(LogLevel.INFO, builder.toString())
    }
}
