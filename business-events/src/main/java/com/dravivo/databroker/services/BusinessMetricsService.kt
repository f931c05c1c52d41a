/*
 * Counts published and consumed business events. Both public functions differ only in the metric
 * name and description they pass to one helper. That helper builds a counter through `coreProxy`'s
 * metrics, tagged with topic, event type and service, and increments it by one. No state is kept
 * here, so the counter is requested from the builder again on every call.
 */
package com.dravivo.databroker.services

import com.dravivo.databroker.interfaces.CoreProxy
import com.dravivo.databroker.utils.MxExtension
import com.dravivo.metrics.Counter

import io.cloudevents.CloudEvent

private const val EVENT_PUBLISHED_METRIC_NAME = "dnl_connectors_db_published_business_event"
private const val EVENT_CONSUMED_METRIC_NAME = "dnl_connectors_db_consumed_business_event"
private const val EVENT_PUBLISHED_METRIC_DESC = "Metrics to count published business events"
private const val EVENT_CONSUMED_METRIC_DESC = "Metrics to count consumed business events"

object BusinessMetricsService {
    fun eventPublished(event: CloudEvent, topic: String, coreProxy: CoreProxy) {
        incrementCounterMetric(
            event,
            topic,
            EVENT_PUBLISHED_METRIC_NAME,
            EVENT_PUBLISHED_METRIC_DESC,
            coreProxy
        )
    }

    fun eventConsumed(event: CloudEvent, topic: String, coreProxy: CoreProxy) {
        incrementCounterMetric(
            event,
            topic,
            EVENT_CONSUMED_METRIC_NAME,
            EVENT_CONSUMED_METRIC_DESC,
            coreProxy
        )
    }

    private fun incrementCounterMetric(
        event: CloudEvent,
        topic: String,
        metricsName: String,
        metricDescription: String,
        coreProxy: CoreProxy
    ) {
        // The tags come from the call and the event. For example, an event of type "OrderPlaced"
        // on topic "orders" gives `event_name`=OrderPlaced and `topic`=orders.
        val metricsBuilder = coreProxy.metrics().createCounter(metricsName)
            .withTag("topic", topic)
            .withTag("event_name", event.type)
        val counter = metricsBuilder
            .withTag("service", (event.getExtension(MxExtension.Service.key)?.toString()) ?: "")
            .withDescription(metricDescription)
            .build() as Counter
        counter.increment()
    }
}
