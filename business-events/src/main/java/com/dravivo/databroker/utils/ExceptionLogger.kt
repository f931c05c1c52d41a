/*
 * Logs any exception at ERROR level through the logger that the given proxy supplies.
 */
package com.dravivo.databroker.utils

import com.dravivo.databroker.interfaces.CoreProxy
import com.dravivo.databroker.utils.exceptions.BusinessEventsException
import com.dravivo.logging.LogLevel

internal object ExceptionLogger {
    fun logBusinessEventsException(exception: Exception, coreProxy: CoreProxy) {
        // A BusinessEventsException is logged by its message only, with no stack trace. Any other
        // exception also passes the throwable, so its trace is kept.
        when (exception) {
            is BusinessEventsException -> coreProxy.logger
                .log(LogLevel.ERROR, exception.message)
            else -> coreProxy.logger.log(LogLevel.ERROR, exception.message, exception)
        }
    }
}
