/*
 * Initialises event-rate metrics, the log collector and the heartbeat service from configuration.
 * It then reports each partially configured producer topic. `ProducerService` calls it while
 * creating its shared producer.
 */
package com.dravivo.databroker.services

import com.dravivo.databroker.interfaces.CoreProxy
import com.dravivo.databroker.utils.ConfigurationProvider

object StartupService {

    fun init(configurationProvider: ConfigurationProvider, coreProxy: CoreProxy) {
        EventRateMetricsService.init(
            configurationProvider.isGenerateMetricsEnabled(),
            coreProxy.logger,
            coreProxy.metrics
        )
        // The log collector is set up before the partial-topic check below, which reports through
        // it.
        LogCollectorService.init(configurationProvider.getSummaryLogIntervalSeconds(), coreProxy.logger)
        HeartbeatService.init(configurationProvider, coreProxy.logger)

        logErrorForPartialProducerTopics(configurationProvider)
    }

    private fun logErrorForPartialProducerTopics(configurationProvider: ConfigurationProvider) {
        // Each partial topic's event name is reported through `logPartialTopicProducerErrorOnce`;
        // an empty list logs nothing.
        configurationProvider.getPartialProducerTopicsFromConfigMap()
            .forEach() { t ->
                LogCollectorService.logPartialTopicProducerErrorOnce("", t.eventName)
            }
    }
}
