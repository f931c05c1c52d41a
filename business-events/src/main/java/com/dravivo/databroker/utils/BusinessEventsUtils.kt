/*
 * Holds shared business event constants and formats dates as ISO-8601 UTC instants, for example
 * 2022-11-11T06:21:01.107Z.
 */
package com.dravivo.databroker.utils

import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Date

object BusinessEventsUtils {
    const val DECIMAL_SCALE: Int = 8

    fun formatDate(date: Date): String {
        return DateTimeFormatter.ISO_INSTANT.withZone(ZoneId.of("UTC")).format(date.toInstant())
    }
}
