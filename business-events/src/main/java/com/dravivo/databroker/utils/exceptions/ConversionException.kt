package com.dravivo.databroker.utils.exceptions

/**
 * Exception to be thrown incase of problems with converting datatypes
 */
class ConversionException(
    message: String?,
    exception: Exception? = null
) : java.lang.Exception(message, exception), BusinessEventsException
