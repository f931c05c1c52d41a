/*
 * Builds a BusinessEvents.Outbox object from a source Dravivo object. fromMxObjectToOutbox reads
 * the source's declared, non-virtual primitive attribute definitions, fills event metadata from
 * optional source attributes with fallbacks, and serializes the attribute values into a JSON
 * string payload. createPayload drops attributes whose value is null before
 * convertAttributesToJson maps each remaining one to a JsonPrimitive by its primitive type. The
 * companion OutboxSerializer is the interface's own implementation, so callers can use
 * MxObjectToOutbox.fromMxObjectToOutbox directly.
 */
package com.dravivo.databroker.utils

import com.dravivo.databroker.interfaces.CoreProxy
import com.dravivo.systemwideinterfaces.core.IContext
import com.dravivo.systemwideinterfaces.core.IDravivoObject
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Date
import java.util.UUID

/**
 * Converts a Dravivo object into a new BusinessEvents.Outbox object that carries its attributes as
 * a JSON payload.
 */
interface MxObjectToOutbox {

    /**
     * Named companion implementing the interface; it keeps no state, so every call works only on
     * the objects and context passed in.
     */
    companion object OutboxSerializer : MxObjectToOutbox {

        /**
         * This function loops over any primitive values of the dravivoObject,
         * but does not take existing relationships into account.
         * If the object being serialized contains references to other dravivo objects,
         * this will not be resolved automagically.
         * The developer should provide custom microflows to create a json representation
         * of the object, without any relationship defaults
         **/
        private fun getAttributesDefinition(dravivoObject: IDravivoObject) =
            dravivoObject.metaObject.nonVirtualDeclaredMetaPrimitives.map { AttributeDefinition(it.name, it.type) }


        /**
         * Reads each listed attribute again and casts it to the Kotlin type matching its declared
         * primitive type; it expects nulls to be removed first, as createPayload does, because the
         * non-null casts throw on null.
         */
        private fun convertAttributesToJson(
            dravivoObject: IDravivoObject,
            context: IContext,
            attributeDefinition: List<AttributeDefinition>
        ): JsonObject {
            // associate keeps the last pair for a repeated key, so two definitions with the same
            // name give one JSON field.
            val attributesContent = attributeDefinition.associate {
                it.name to when (it.type) {
                    // AutoNumber and Long both come back as Long and become JSON numbers.
                    IMetaPrimitive.PrimitiveType.AutoNumber -> JsonPrimitive(dravivoObject.getValue(context, it.name) as Long)
                    IMetaPrimitive.PrimitiveType.Long -> JsonPrimitive(dravivoObject.getValue(context, it.name) as Long)
                    IMetaPrimitive.PrimitiveType.Binary -> {
                        // This one is a bit weird, maybe use a Base64 encoding?
                        JsonPrimitive((dravivoObject.getValue(context, it.name) as ByteArray).toString(Charsets.UTF_8))
                    }

                    IMetaPrimitive.PrimitiveType.Boolean -> JsonPrimitive(
                        dravivoObject.getValue(
                            context,
                            it.name
                        ) as Boolean
                    )

                    // Dates become JSON strings in whatever format BusinessEventsUtils.formatDate
                    // produces, not numeric timestamps.
                    IMetaPrimitive.PrimitiveType.DateTime -> JsonPrimitive(
                        BusinessEventsUtils.formatDate(
                            dravivoObject.getValue(
                                context,
                                it.name
                            ) as Date
                        )
                    )

                    // Decimals are capped to 8 fractional digits, rounded down
                    IMetaPrimitive.PrimitiveType.Decimal -> JsonPrimitive(
                        (dravivoObject.getValue(
                            context,
                            it.name
                        ) as BigDecimal).setScale(BusinessEventsUtils.DECIMAL_SCALE, RoundingMode.FLOOR)
                    )

                    IMetaPrimitive.PrimitiveType.Enum -> JsonPrimitive(
                        dravivoObject.getValue(
                            context,
                            it.name
                        ) as String
                    )

                    IMetaPrimitive.PrimitiveType.Integer -> JsonPrimitive(
                        dravivoObject.getValue(
                            context,
                            it.name
                        ) as Int
                    )

                    IMetaPrimitive.PrimitiveType.HashString -> JsonPrimitive(
                        dravivoObject.getValue(
                            context,
                            it.name
                        ) as String
                    )

                    IMetaPrimitive.PrimitiveType.String -> JsonPrimitive(
                        dravivoObject.getValue(
                            context,
                            it.name
                        ) as String
                    )
                }
            }
            // Field order follows the definition list, since associate builds an insertion-ordered
            // map.
            return JsonObject(attributesContent)
        }


        /**
         * Returns the compact JSON text of the non-null attributes, e.g. {"Name":"a","Count":3}
         * for a String Name and an Integer Count; an object whose values are all null gives {}.
         */
        fun createPayload(
            dravivoObject: IDravivoObject,
            context: IContext,
            attributeDefinition: List<AttributeDefinition>
        ): String {
            // Null attributes are left out entirely rather than written as JSON null.
            val filteredAttributesDefinition =
                attributeDefinition.filter { dravivoObject.getValue<Any?>(context, it.name) != null }
            val attributesJsonObject = convertAttributesToJson(dravivoObject, context, filteredAttributesDefinition)
            return attributesJsonObject.toString()
        }

        /**
         * Create a default event name based on the moduleName + event entity if no user specified EventName is being used
         */
        fun getEventName(dravivoObject: IDravivoObject, context: IContext, coreProxy: CoreProxy): String {
            val eventName =
                dravivoObject.getValue(context, BusinessEventAttribute.EventName.attributeName) as String?
            if (eventName == null) {
                // Fallback joins project id and entity name, e.g. project p1 and entity Order give
                // p1.Order.
                return "${coreProxy.projectId}.${dravivoObject.metaObject.name}"
            }
            return eventName
        }

        /**
         * Each call makes a new event id and Created time, so converting the same object twice
         * yields two outbox objects with different ids.
         */
        override fun fromMxObjectToOutbox(
            dravivoObject: IDravivoObject,
            context: IContext,
            coreProxy: CoreProxy
        ): IDravivoObject {
            // Metadata attributes such as EventName or Channel are not excluded, so if they are
            // declared primitives of the entity they also appear in the payload.
            val attributesDefinition = getAttributesDefinition(dravivoObject)
            val eventId = UUID.randomUUID().toString()
            // ServiceName, Channel and Subject each fall back to the entity name when null, so an
            // object with none of them set gets the same value in all three.
            val serviceName = dravivoObject.getValue(context, BusinessEventAttribute.ServiceName.attributeName) as String?
                ?: dravivoObject.metaObject.name
            val channel =
                dravivoObject.getValue(context, BusinessEventAttribute.Channel.attributeName) as String?
                    ?: dravivoObject.metaObject.name
            val eventName = getEventName(dravivoObject, context, coreProxy)
            // Source defaults to the project id with an mx. prefix, e.g. mx.p1.
            val sourceName = dravivoObject.getValue(context, BusinessEventAttribute.SourceName.attributeName) as String?
                ?: "mx.${coreProxy.projectId}"
            val subject = dravivoObject.getValue(context, BusinessEventAttribute.Subject.attributeName) as String?
                ?: dravivoObject.metaObject.name
            val payload = createPayload(dravivoObject, context, attributesDefinition)
            val created = Date()

            // The outbox is created through coreProxy in the caller's context and filled field by
            // field using the OutboxtAttribute names.
            val outboxEntity = coreProxy.instantiate(context, "BusinessEvents.Outbox")

            outboxEntity.setValue(context, OutboxtAttribute.EventId.attributeName, eventId)
            outboxEntity.setValue(context, OutboxtAttribute.ServiceName.attributeName, serviceName)
            outboxEntity.setValue(context, OutboxtAttribute.Channel.attributeName, channel)
            outboxEntity.setValue(context, OutboxtAttribute.EventName.attributeName, eventName)
            outboxEntity.setValue(context, OutboxtAttribute.SourceName.attributeName, sourceName)
            outboxEntity.setValue(context, OutboxtAttribute.Subject.attributeName, subject)
            outboxEntity.setValue(context, OutboxtAttribute.Payload.attributeName, payload)
            outboxEntity.setValue(context, OutboxtAttribute.Created.attributeName, created)
            return outboxEntity
        }
    }

    /**
     * Returns a new outbox object for the given source object, created in the given context.
     */
    fun fromMxObjectToOutbox(dravivoObject: IDravivoObject, context: IContext, coreProxy: CoreProxy): IDravivoObject;
}
