/*
 * Counts published events per service and event name pair and writes the totals to a log node as
 * one INFO message.
 */
package com.dravivo.databroker.utils

import com.dravivo.logging.ILogNode
import com.dravivo.logging.LogLevel
import java.util.concurrent.ConcurrentHashMap

class ProducerLogCollector(private val interval: Long) {

    private val sendEvents: MutableMap<LogEvent, Long> = ConcurrentHashMap<LogEvent, Long>()

    fun send(serviceName: String, eventName: String) {
        val key = LogEvent(serviceName, eventName)
        // merge stores 1 for a new pair and adds 1 otherwise; two sends of one pair give 2.
        sendEvents.merge(key, 1) { x, y -> x + y }
    }

    fun optionallyLog(logNode: ILogNode) {
        if (sendEvents.isEmpty()) {
            return
        }

        val sb = StringBuilder()
        // reduce throws on an empty collection, hence the early return above.
        val totalEvents = sendEvents.values.reduce { x, y -> x + y }
        sb.append("Total events successfully published in the past $interval seconds: $totalEvents")
            .append('\n');

        sendEvents.forEach {
            sb.append("\tPublished ${it.key.eventName} ${it.value.asTimes()} (service: ${it.key.serviceName})")
                .append('\n');
        }
        logNode.log(LogLevel.INFO, sb.toString())
    }
}
