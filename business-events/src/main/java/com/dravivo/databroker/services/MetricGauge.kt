package com.dravivo.databroker.services

/**
 * Value equality on name and description, so equal gauges compare equal.
 */
data class MetricGauge(val name: String,
                       val description: String)
