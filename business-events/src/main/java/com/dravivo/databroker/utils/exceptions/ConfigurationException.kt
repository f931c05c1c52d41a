package com.dravivo.databroker.utils.exceptions

/**
 * Exception to be thrown in case of module configuration errors
 */
class ConfigurationException(
    message: String?,
    exception: Exception? = null
) : Exception(message, exception), BusinessEventsException
