/*
 * Resolves business-events settings from constants read through coreProxy: topic names, consumer
 * group ids, Kafka client properties and numeric or boolean flags. Topic and group-id lookups
 * prefer a JSON client configuration that is parsed lazily, once, from the ClientConfiguration
 * constant. When that configuration is absent or fails to parse, they fall back to the
 * EventBrokerSpace constant and then to ChannelName. All other constants are read fresh on each
 * call, so later changes to them take effect, while the parsed client configuration stays fixed
 * after its first use.
 */
package com.dravivo.databroker.utils

import com.dravivo.databroker.interfaces.CoreProxy
import com.dravivo.databroker.model.ClientConfigurationV1
import com.dravivo.databroker.model.EventV1
import com.dravivo.databroker.model.getEvent
import com.dravivo.databroker.model.isV1
import com.dravivo.databroker.utils.exceptions.ConfigMapException
import com.dravivo.databroker.utils.exceptions.ConfigurationException
import com.dravivo.logging.LogLevel
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import java.util.Locale
import java.util.Properties

class ConfigurationProvider(private val coreProxy: CoreProxy) {
    /**
     * Parsed on first access and cached for the provider's lifetime; null means the constant was
     * empty or its JSON could not be used, which switches topic and group-id lookups to the space
     * and channel fallback.
     */
    private val clientConfiguration by lazy {
        getClientConfigurationFromConstant()
    }
    data class TopicName (val topic: String)

    companion object {
        /**
         * Shared parser: ignoreUnknownKeys lets the configuration carry fields the model lacks,
         * and isLenient accepts relaxed JSON such as unquoted keys or strings.
         */
        val json: Json by lazy {
            Json {
                ignoreUnknownKeys = true
                isLenient = true
            }
        }
    }

    private fun getConstantValue(configName: String): String {
        val rawValue = coreProxy.getConstantValue(configName)
        // Any non-string value, null included, becomes an empty string, so callers test for
        // blankness rather than null.
        return (rawValue as? String)?.trim() ?: ""
    }

    private fun getConstantNonBlankValue(configName: String): String {
        val result = getConstantValue(configName)
        if (result.isBlank()) {
            throw ConfigurationException("Resolved value for constant: $configName was not found or blank.\n" +
                    "Please make sure to set a proper non-blank value for $configName.")
        }
        return result
    }

    /**
     * A String goes through toBoolean, so only "true" in any letter case yields true; any other
     * string gives false rather than the default, which applies only to values that are neither
     * Boolean nor String.
     */
    private fun getConstantBooleanWithDefault(configName: String, default: Boolean): Boolean {
        val rawValue = coreProxy.getConstantValue(configName)
        return when (rawValue) {
            is Boolean -> rawValue
            is String -> rawValue.toBoolean()
            else -> default
        }
    }

    /**
     * A String is parsed untrimmed with toLong, so a value such as "5s" or " 5" throws
     * NumberFormatException instead of falling back to the default.
     */
    private fun getConstantLongWithDefault(configName: String, default: Long): Long {
        val rawValue = coreProxy.getConstantValue(configName)
        return when (rawValue) {
            is Long -> rawValue
            is Int -> rawValue.toLong()
            is String -> rawValue.toLong()
            else -> default
        }
    }

    private val username: String
        get() = getConstantValue("BusinessEvents.UserName")

    private val password: String
        get() = getConstantValue("BusinessEvents.Password")

    private val space: String
        get() = getConstantValue("BusinessEvents.EventBrokerSpace")

    /**
     * Space takes priority: with space "dev" and channel "orders" the topic is
     * "businessevents.orders.dev"; the ChannelName constant is used verbatim only when space is
     * blank, and configuration fails when both are blank.
     */
    private fun getTopicFromSpaceOrChannelConstant(channel: String): TopicName {
        val space = space
        if (space.isNotBlank()) {
            return TopicName("businessevents.${channel}.${space}")
        }
        val channelName = getConstantValue("BusinessEvents.ChannelName")
        if (channelName.isNotBlank()) {
            return TopicName(channelName)
        }
        throw ConfigurationException(
            """Constant BusinessEvents.ChannelName or BusinessEvents.EventBrokerSpace should be set.
            |Please make sure to set a proper non-blank value for either constant.""".trimMargin()
        )
    }

    /**
     * When a client configuration exists, the topic must come from its subscribe events; the
     * constant-based fallback is not consulted even if the event is missing there.
     */
    fun getConsumerTopicName(eventName: String, channel: String): TopicName {
        return if (clientConfiguration != null) {
            val events = clientConfiguration?.subscribe?.events.orEmpty()
            getTopic(events, eventName, channel)
        } else {
            getTopicFromSpaceOrChannelConstant(channel)
        }
    }

    /**
     * Works like getConsumerTopicName but reads the publish section of the client configuration.
     */
    fun getProducerTopicName(eventName: String, channel: String): TopicName {
        return if (clientConfiguration != null) {
            val events = clientConfiguration?.publish?.events.orEmpty()
            getTopic(events, eventName, channel)
        } else {
            getTopicFromSpaceOrChannelConstant(channel)
        }
    }

    /**
     * Returns publish events that declare only a partialTopic and no full topic; the result is
     * empty when there is no client configuration or no publish events.
     */
    fun getPartialProducerTopicsFromConfigMap(): List<EventV1> {
        val events = clientConfiguration?.publish?.events ?: return emptyList()
        return events.filter { it.topic == null && it.partialTopic != null }
    }

    /**
     * Finding the event by name and channel is left to getEvent; an event found without a full
     * topic raises ConfigMapException.
     */
    private fun getTopic(eventV1s: List<EventV1>, eventName: String, channelId: String): TopicName {
        val event = eventV1s.getEvent(eventName, channelId)
        if (event.topic != null) {
            return TopicName(event.topic)
        }
        throw ConfigMapException("Event with name $eventName does have the topic property")
    }

    fun getServerUrl(): String {
        return getConstantNonBlankValue("BusinessEvents.ServerUrl")
    }

    fun getConsumerStartupDelaySeconds(): Long {
        return getConstantLongWithDefault("BusinessEvents.ConsumerStartupDelaySeconds", 1)
    }

    /**
     * Every failure, whether malformed JSON, a version that isV1 rejects or a decoding error, is
     * logged as a warning and turned into null instead of being thrown, so topic lookup falls back
     * to the constants.
     */
    private fun getClientConfigurationFromConstant(): ClientConfigurationV1? {
        val jsonString = getConstantValue("BusinessEvents.ClientConfiguration")
        return if (jsonString.isNotEmpty()) {
            try {
                val version = getClientConfigurationVersion(jsonString)
                if (ClientConfigurationV1.isV1(version)) {
                    json.decodeFromString(ClientConfigurationV1.serializer(), jsonString)
                } else {
                    throw ConfigMapException("Unsupported configmap version $version")
                }
            } catch (e: Exception) {
                coreProxy.logger.log(
                    LogLevel.WARNING,
                    "Could not serialize client configuration map",
                    ConfigMapException("serialization error", e)
                )
                null
            }
        } else null
    }

    private fun getClientConfigurationVersion(jsonStr: String): String {
        val jsonObject = json.decodeFromString(JsonObject.serializer(), jsonStr)
        // The version element is converted with toString, so isV1 receives the JSON rendering of
        // that element; a missing version key yields an empty string.
        return jsonObject["version"]?.toString() ?: ""
    }

    private fun getTruststoreLocation(): String {
        return getConstantValue("BusinessEvents.TruststoreLocation")
    }

    private fun getTruststorePassword(): String {
        return getConstantValue("BusinessEvents.TruststorePassword")
    }

    fun hasLimitsApplied(): Boolean {
        return getConstantBooleanWithDefault("BusinessEvents.ApplyLimits", false)
    }

    fun getSummaryLogIntervalSeconds(): Long {
        return getConstantLongWithDefault("BusinessEvents.SummaryLogIntervalSeconds", 120)
    }

    fun isHeartbeatEnabled(): Boolean {
        return getConstantBooleanWithDefault("BusinessEvents.EnableHeartbeat", false)
    }

    fun isGenerateMetricsEnabled(): Boolean {
        return getConstantBooleanWithDefault("BusinessEvents.GenerateMetrics", false)
    }

    /**
     * SASL_SSL with SCRAM-SHA-512 is added only when both username and password are non-blank, and
     * truststore settings only when both location and password are non-blank; otherwise only
     * bootstrap.servers is set, and getServerUrl throws if it is blank.
     */
    fun getProperties(): Properties {
        val props = Properties()
        props["bootstrap.servers"] = getServerUrl()
        if (username.isNotBlank() && password.isNotBlank()) {
            props["sasl.jaas.config"] = "org.apache.kafka.common.security.scram.ScramLoginModule " +
                "required username=\"" + username + "\" password=\"" + password + "\";"
            props["sasl.mechanism"] = "SCRAM-SHA-512"
            props["security.protocol"] = "SASL_SSL"
        }
        val truststoreLocation = getTruststoreLocation()
        val truststorePassword = getTruststorePassword()
        if (truststoreLocation.isNotBlank() && truststorePassword.isNotBlank()) {
            props["ssl.truststore.location"] = truststoreLocation
            props["ssl.truststore.password"] = truststorePassword
            props["ssl.endpoint.identification.algorithm"] = "https"
        }
        return props
    }

    /**
     * Priority: the configured consumerGroupIdPrefix, then the space, then the default of project
     * id, service and event.
     */
    fun getGroupId(serviceName: String, eventName: String): String {
        val consumerGroupPrefix = clientConfiguration?.subscribe?.clientConfig?.consumerGroupIdPrefix
        return if (consumerGroupPrefix != null) {
            prefixedGroupId(consumerGroupPrefix, eventName)
        } else {
            val spaceName = space
            if (spaceName.isNotBlank()) {
                customSpaceGroupId(serviceName, eventName, spaceName)
            } else {
                defaultGroupId(serviceName, eventName)
            }
        }
    }

    /**
     * Example: prefix "My Group" with event "Order Created" gives "mygroup-ordercreated"; the
     * service name is not part of this id.
     */
    private fun prefixedGroupId(prefix: String, eventName: String): String {
        val normalizedPrefix = normalizeString(prefix)
        val normalizedEventName = normalizeString(eventName)
        return "$normalizedPrefix-$normalizedEventName"
    }

    private fun customSpaceGroupId(serviceName: String, eventName: String, spaceName: String): String {
        val appId = coreProxy.projectId.toString()
        // Normalizing strips all whitespace and lowercases the id, so project 42, space "Dev",
        // service "Svc" and event "Ev" give "42-dev-svc-ev".
        return normalizeString("$appId-$spaceName-$serviceName-$eventName")
    }

    private fun defaultGroupId(serviceName: String, eventName: String): String {
        val appId = coreProxy.projectId.toString()
        return normalizeString("$appId-$serviceName-$eventName")
    }

    private fun normalizeString(string: String): String {
        // Locale.ROOT keeps lowercasing independent of the JVM's default locale.
        return string.replace(Regex("\\s"), "").lowercase(Locale.ROOT)
    }

    /**
     * Reports the same precedence that topic resolution uses: client configuration first, then
     * space, then channel name.
     */
    fun getModuleRunningMode(): String {
        val channelName = getConstantValue("BusinessEvents.ChannelName")
        val space = space
        return if (clientConfiguration != null) {
            "Business events module is using the ClientConfiguration constant to resolve topics."
        } else if (space.isNotBlank()) {
            "Business events module is using the Space constant with value:\"$space\" to resolve topics."
        } else {
            "Business events module is using the ChannelName constant with value:\"$channelName\" to resolve topics."
        }
    }
}
