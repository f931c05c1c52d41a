package com.dravivo.databroker.utils.exceptions

/**
 * Thrown when the daily limit of events is used up; cause defaults to null.
 */
class LimitReachedException(
    message: String?,
    exception: Exception? = null
) : Exception(message, exception), BusinessEventsException
