/*
 * Runs the queued BusinessEvents.PublishEvents action by passing the outbox object to
 * ProducerService.sendEvent; each call builds a new ProducerService, but all instances share the
 * companion's one Kafka producer.
 */
package com.dravivo.databroker.actions

import com.dravivo.databroker.services.ProducerService
import com.dravivo.databroker.utils.ConfigurationProvider
import com.dravivo.databroker.utils.CoreProxyImpl
import com.dravivo.systemwideinterfaces.core.IContext
import com.dravivo.systemwideinterfaces.core.IDravivoObject
import java.util.concurrent.Callable

/**
 * User action BusinessEvents.PublishEvents: sends the outbox object it is given.
 */
class PublishEvents(private val context: IContext, private val outbox: IDravivoObject) : Callable<Boolean> {
    override fun call(): Boolean {
        ProducerService(ConfigurationProvider(CoreProxyImpl), CoreProxyImpl).sendEvent(outbox)
        // True comes back whenever sendEvent returns; retriable failures and the daily limit reach
        // the caller only as thrown exceptions.
        return true
    }
}
