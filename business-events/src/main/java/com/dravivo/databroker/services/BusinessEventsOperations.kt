/*
 * Holds two mutable flags saying whether business events are published and subscribed.
 */
package com.dravivo.databroker.services

internal data class BusinessEventsOperations(
    var publish: Boolean,
    var subscribe: Boolean
)
