package com.dravivo.databroker.utils.exceptions

/**
 * Marker interface for exceptions in this module
 */
interface BusinessEventsException
