/*
 * Identifies a business event by service, event name and operation.
 */
package com.dravivo.databroker.utils

public data class LogEventWithOperation(
    val serviceName: String,
    val eventName: String,
    val operationType: OperationType
)
