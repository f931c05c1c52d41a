package com.dravivo.databroker.utils

/**
 * Identifies a business event by service name and event name, optionally also the event handler.
 */
public data class LogEvent(val serviceName: String, val eventName: String, val eventHandler: String? = null)
