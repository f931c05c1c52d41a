package com.dravivo.databroker.services

import com.dravivo.systemwideinterfaces.core.IContext
import com.dravivo.systemwideinterfaces.core.IDravivoObject

/**
 * Pairs the object with the context it is produced under.
 */
data class ProduceContext(val dravivoObject: IDravivoObject,
                          val context: IContext)
