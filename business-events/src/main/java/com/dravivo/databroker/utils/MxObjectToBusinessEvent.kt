/*
 * Turns an outbox object into a CloudEvents v1 event. The interface has a single method, so it can
 * be implemented with a lambda, and its companion BusinessEventSerializer is the default
 * implementation. The serializer reads the event id, payload, event name, subject, service name
 * and source name from the object's attributes in the given context. It then builds the event with
 * a JSON content type, the current time and a "service" extension attribute.
 */
package com.dravivo.databroker.utils

import com.dravivo.databroker.interfaces.CoreProxy
import com.dravivo.logging.LogLevel
import com.dravivo.systemwideinterfaces.core.IContext
import com.dravivo.systemwideinterfaces.core.IDravivoObject
import io.cloudevents.CloudEvent
import io.cloudevents.core.builder.CloudEventBuilder
import java.net.URI
import java.net.URISyntaxException
import java.time.OffsetDateTime

internal fun interface MxObjectToBusinessEvent {
    fun fromOutboxToCloudEvent(
        dravivoObject: IDravivoObject,
        context: IContext,
        coreProxy: CoreProxy
    ): CloudEvent

    companion object BusinessEventSerializer : MxObjectToBusinessEvent {
        override fun fromOutboxToCloudEvent(
            dravivoObject: IDravivoObject,
            context: IContext,
            coreProxy: CoreProxy
        ): CloudEvent {
            // id, type and subject are cast as nullable. payload and serviceName are cast as
            // non-null String, so a null in either of those throws at the cast.
            val id = dravivoObject.getValue(context, OutboxtAttribute.EventId.attributeName) as String?
            val data =
                (dravivoObject.getValue(context, OutboxtAttribute.Payload.attributeName) as String).toByteArray()

            val source = dravivoObject.toURI(context, coreProxy)

            val type = dravivoObject.getValue(context, OutboxtAttribute.EventName.attributeName) as String?
            val subject = dravivoObject.getValue(context, OutboxtAttribute.Subject.attributeName) as String?
            val serviceName = dravivoObject.getValue(context, OutboxtAttribute.ServiceName.attributeName) as String

            // The event time is the moment of conversion, not a value stored on the outbox object.
            return CloudEventBuilder.v1()
                .withId(id)
                .withData("application/json", data)
                .withSource(source)
                .withTime(OffsetDateTime.now())
                .withType(type)
                .withSubject(subject)
                .withExtension(MxExtension.Service.key, serviceName)
                .build()
        }

        private fun IDravivoObject.toURI(context: IContext, coreProxy: CoreProxy): URI {
            // Each run of whitespace becomes one underscore, so "order  created" becomes
            // "order_created", because spaces are not allowed in a URI. A null source name throws
            // at the !!.
            val src = (this.getValue(context, OutboxtAttribute.SourceName.attributeName) as String?)
                ?.replace("\\s+".toRegex(), "_")!!

            // A name that is still not a valid URI, such as one containing "|", makes the
            // constructor throw URISyntaxException.
            return try {
                URI(src)
            } catch (e: URISyntaxException) {
                coreProxy.logger.log(
                    LogLevel.WARNING,
                    "The source field for publish event is not a valid URI, defaulting source to mx.<projectId>."
                )
                // The warning does not include the rejected value, and the fallback source is
                // built only from the project id.
                URI("mx.${coreProxy.projectId}")
            }
        }
    }
}
