/*
 * Exception with a nullable message and an optional cause that defaults to null, tagged with the
 * BusinessEventsException marker.
 */
package com.dravivo.databroker.utils.exceptions

class ConfigMapException(
    message: String?,
    exception: Exception? = null
) : Exception(message, exception), BusinessEventsException
