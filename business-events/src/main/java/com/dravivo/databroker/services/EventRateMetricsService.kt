/*
 * Records event-rate counters and gauges in one process-wide object. `init` must be called first:
 * it stores the metrics source and, only when generation is enabled, creates the counter and gauge
 * caches. Before `init`, or when generation is disabled, every recording call does nothing.
 * Counters are created lazily and cached per `MetricCounter` key (service, event name and
 * operation type), and gauges per `MetricGauge` key, so repeated events reuse the same metric. The
 * heartbeat is a fixed gauge whose integer value is recorded as a double.
 */
package com.dravivo.databroker.services

import com.dravivo.databroker.utils.MxExtension
import com.dravivo.databroker.utils.OperationType
import com.dravivo.logging.ILogNode
import com.dravivo.logging.LogLevel
import com.dravivo.metrics.Counter
import com.dravivo.metrics.Gauge
import com.dravivo.metrics.Metrics

import io.cloudevents.CloudEvent

import java.util.concurrent.ConcurrentHashMap

private const val EVENT_RATE_NAME = "event_broker_module_event_rate"
private const val EVENT_RATE_PUBLISHED_METRIC_DESC = "Published business event rate"
private const val EVENT_RATE_CONSUMED_METRIC_DESC = "Consumed business event rate"
private const val HEARTBEAT_METRIC_NAME = "event_broker_module_heartbeat"
private const val HEARTBEAT_METRIC_DESC = "Module connection status to Event Broker"

object EventRateMetricsService {
    private var enableMetricsGeneration: Boolean = false
    private var metrics: Metrics? = null
    private var counters: ConcurrentHashMap<MetricCounter, Counter?>? = null
    private var gauges: ConcurrentHashMap<MetricGauge, Gauge?>? = null
    private var logNode: ILogNode? = null

    fun init(enableMetricsGeneration: Boolean, logNode: ILogNode, metrics: Metrics) {
        this.enableMetricsGeneration = enableMetricsGeneration
        this.logNode = logNode
        this.metrics = metrics
        if (enableMetricsGeneration) {
            logNode.log(LogLevel.TRACE, "Event Broker Metrics generation is enabled")
            // The maps are created only when enabled, so the `getOrPut` calls below short-circuit
            // to null while the maps are still null.
            counters = ConcurrentHashMap()
            gauges = ConcurrentHashMap()
        }
    }

    private fun getCounter(event: MetricCounter): Counter? {
        return counters?.getOrPut(event) {
            // Only `published` gets the published description; every other operation type is
            // described as consumed.
            val description = when (event.operationType) {
                OperationType.published -> EVENT_RATE_PUBLISHED_METRIC_DESC
                else -> EVENT_RATE_CONSUMED_METRIC_DESC
            }
            // All counters share one metric name and are told apart only by their three tags.
            metrics?.createCounter(EVENT_RATE_NAME)
                ?.withTag("event_name", event.eventName)
                ?.withTag("service", event.serviceName)
                ?.withTag("operation_type", event.operationType.toString())
                ?.withDescription(description)
                ?.build() as Counter?
        }
    }

    private fun increment(metricCounter: MetricCounter) {
        if (enableMetricsGeneration) {
            getCounter(metricCounter)?.increment()
        }
    }

    fun incrementEventRate(cloudEvent: CloudEvent, operationType: OperationType) {
        if (enableMetricsGeneration) {
            // If the event has no Service extension, its source URI text is used as the service
            // name instead.
            val serviceName =
                cloudEvent.getExtension(MxExtension.Service.key)?.toString() ?: cloudEvent.source.toString()
            val eventName = cloudEvent.type
            increment(MetricCounter(serviceName, eventName, operationType))
        }
    }

    private fun getGauge(metricGauge: MetricGauge): Gauge? {
        return gauges?.getOrPut(metricGauge) {
            metrics?.createGauge(metricGauge.name)
                ?.withDescription(metricGauge.description)
                ?.build() as Gauge?
        }
    }

    fun recordValueWithGauge(metricGauge: MetricGauge, value: Double) {
        if (enableMetricsGeneration) {
            getGauge(metricGauge)?.recordValue(value)
        }
    }

    /**
     * For example, `recordHeartbeat(1)` records 1.0 on the heartbeat gauge, provided metrics
     * generation was enabled in `init`.
     */
    fun recordHeartbeat(value: Int) {
        recordValueWithGauge(
            MetricGauge(
                name = HEARTBEAT_METRIC_NAME,
                description = HEARTBEAT_METRIC_DESC
            ),
            value.toDouble()
        )
    }
}
