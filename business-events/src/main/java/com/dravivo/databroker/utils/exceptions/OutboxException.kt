package com.dravivo.databroker.utils.exceptions

/**
 * Exceptions when Outbox processing fails
 */
class OutboxException(message: String?) : Exception(message), BusinessEventsException
