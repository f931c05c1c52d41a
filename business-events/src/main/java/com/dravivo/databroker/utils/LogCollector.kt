/*
 * Helpers that map a consumer config to a LogEvent and pluralise counts.
 */
package com.dravivo.databroker.utils

import com.dravivo.databroker.model.ConsumerConfig

public fun ConsumerConfig.asLogEvent(): LogEvent =
    LogEvent(this.serviceName, this.eventName, this.eventHandler)

public fun Long.asTimes(): String {
    // Only 1 is singular, giving "1 time"; 0 gives "0 times".
    return when (this) {
        1L -> "$this time"
        else -> "$this times"

    }
}
