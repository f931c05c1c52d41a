/*
 * Exception tagged with the BusinessEventsException marker; unlike its siblings, it requires a
 * non-null message and a non-null Throwable cause.
 */
package com.dravivo.databroker.utils.exceptions

class KafkaTimeoutException(message: String, cause: Throwable) : Exception(message, cause), BusinessEventsException
