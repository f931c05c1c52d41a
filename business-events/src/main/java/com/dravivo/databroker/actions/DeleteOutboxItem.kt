package com.dravivo.databroker.actions

import com.dravivo.databroker.utils.CoreProxyImpl
import com.dravivo.systemwideinterfaces.core.IContext
import com.dravivo.systemwideinterfaces.core.IDravivoObject
import java.util.concurrent.Callable

/**
 * User action BusinessEvents.DeleteOutboxItem: deletes the outbox object it is given, once sent.
 */
class DeleteOutboxItem(private val context: IContext, private val outbox: IDravivoObject) : Callable<Boolean> {
    override fun call(): Boolean = CoreProxyImpl.delete(context, outbox)
}
