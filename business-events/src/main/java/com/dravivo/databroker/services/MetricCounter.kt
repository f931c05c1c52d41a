package com.dravivo.databroker.services

import com.dravivo.databroker.utils.OperationType

/**
 * Value equality over all three fields, so equal combinations act as one key.
 */
data class MetricCounter(val serviceName: String,
                         val eventName: String,
                         val operationType: OperationType)
