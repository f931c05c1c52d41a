/*
 * Exception type carrying a nullable message and an optional underlying cause.
 */
package com.dravivo.databroker.utils.exceptions

/**
 * The cause defaults to null, so callers may pass only a message.
 */
class PublishedEventEnvironmentMapException(
  message: String?, exception: Exception? = null
) : Exception(message, exception)
