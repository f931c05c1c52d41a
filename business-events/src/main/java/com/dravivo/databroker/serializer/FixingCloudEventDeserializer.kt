/*
 * Turns Kafka records into CloudEvents. When headers are present, a `ce_specversion` of "1.0.1" is
 * first rewritten to "1.0", and then the CloudEvents Kafka deserializer is called. If that call
 * fails with a read error or an `IllegalStateException`, the error is logged and a v1 event is
 * rebuilt from the `ce_id`, `ce_type`, `ce_time` and `ce_source` headers plus the raw payload.
 * Values that cannot be used are kept as extensions. The header-less overload only logs and
 * returns null on failure.
 */
package com.dravivo.databroker.serializer

import com.dravivo.databroker.interfaces.CoreProxy
import com.dravivo.logging.LogLevel

import io.cloudevents.CloudEvent
import io.cloudevents.core.builder.CloudEventBuilder
import io.cloudevents.kafka.CloudEventDeserializer
import io.cloudevents.rw.CloudEventRWException
import io.cloudevents.types.Time

import java.net.URI

import org.apache.kafka.common.header.Headers
import org.apache.kafka.common.serialization.Deserializer
import org.apache.kafka.common.serialization.StringDeserializer

class FixingCloudEventDeserializer(private val coreProxy: CoreProxy): Deserializer<CloudEvent> {
    private val deserializer = CloudEventDeserializer()
    private val stringDeserializer = StringDeserializer()
    private val specVersionKey = "ce_specversion"
    /**
     * The two spec versions are kept as bytes so they can be compared with, and written into, raw
     * Kafka header values.
     */
    private val correctVersionValue = "1.0".encodeToByteArray()
    private val incorrectVersionValue = "1.0.1".encodeToByteArray()

    /**
     * Every exception is swallowed here, and the caller gets null instead of an event, so a bad
     * record never stops the consumer.
     */
    override fun deserialize(topic: String, data: ByteArray?): CloudEvent? {
        return try {
            deserializer.deserialize(topic, data)
        } catch (e: Exception) {
            coreProxy.logger.log(
                LogLevel.ERROR,
                "Deserialization error when consuming business event for topic: $topic \nerror: ${e.message}"
            )
            null
        }
    }

    /**
     * Only CloudEventRWException, and the IllegalStateException of a missing source, are caught
     * here; any other exception reaches the caller.
     */
    override fun deserialize(topic: String?, headers: Headers, data: ByteArray?): CloudEvent? {
        return try {
            // This must run before delegating, because it changes the headers in place, so the
            // delegate reads "1.0" instead of "1.0.1".
            fixHeaderVersion(headers)
            deserializer.deserialize(topic, headers, data)
        } catch (e: CloudEventRWException) {
            cloudEventWithCorruptHeader(topic, e, headers, data)
        } catch (e: IllegalStateException) {
            // The exception is wrapped so that the rebuild path takes a single exception type,
            // whose message is then searched for source and time errors.
            cloudEventWithCorruptHeader(topic, CloudEventRWException.newOther(e), headers, data)
        }
    }

    private fun cloudEventWithCorruptHeader(
        topic: String?,
        e: CloudEventRWException,
        headers: Headers,
        data: ByteArray?
    ): CloudEvent {
        coreProxy.logger.log(
            LogLevel.ERROR,
            "Deserialization error when consuming business event for topic: $topic \nerror: ${e.message}"
        )
        // Each value comes from the last header with that key; a missing header passes null to the
        // string deserializer.
        val id =
            stringDeserializer.deserialize("", headers.lastHeader("ce_id")?.value())
        val type =
            stringDeserializer.deserialize(
                "",
                headers.lastHeader("ce_type")?.value()
            )
        val time =
            stringDeserializer.deserialize(
                "",
                headers.lastHeader("ce_time")?.value()
            )
        val source =
            stringDeserializer.deserialize(
                "",
                headers.lastHeader("ce_source")?.value()
            )

        val message = CloudEventBuilder.v1()
        // The branch is chosen by matching the error text. For example, if `ce_source` is absent,
        // the placeholder URI is used and `corruptedsource` is set to an empty string.
        if (source == null || e.message?.contains("Invalid attribute/extension value for \"source\"") == true) {
            // keep the unparsable or missing source as an extension and use a placeholder source
            message
                .withSource(URI.create("https://corruptsource.com"))
                .withExtension(
                    "corruptedsource",
                    source ?: ""
                )
        } else {
            message.withSource(URI(source))
        }
        // A corrupt time is kept as the corruptedtime extension; any other time that parses is
        // set on the rebuilt event.
        if (e.message?.contains("Invalid attribute/extension value for \"time\"") == true) {
            message.withExtension(
                "corruptedtime",
                time
            )
        } else {
            // If parsing fails, the rebuilt event simply has no time, and no exception escapes.
            runCatching { Time.parseTime(time) }.onSuccess { message.withTime(it) }
        }

        // Only id, type, source, time and data are carried over; other headers are not copied.
        return message
            .withId(id)
            .withType(type)
            .withData(data)
            .build()
    }


    /**
     * Only an exact byte match with "1.0.1" triggers the rewrite. A missing header leaves the
     * headers unchanged. Removing by key drops every `specversion` header before the single
     * corrected one is added.
     */
    private fun fixHeaderVersion(headers: Headers) {
        val specVersionHeader = headers.lastHeader(specVersionKey)
        val specVersion = specVersionHeader?.value()
        // fix invalid specversion 1.0.1
        if (specVersion.contentEquals(incorrectVersionValue)) {
            headers.remove(specVersionKey)
            headers.add(specVersionKey, correctVersionValue)
        }
    }
}
