/*
 * Converts a CloudEvent whose data is a JSON object into attribute values on a supplied entity
 * instance. The companion object implements the interface. It rejects events carrying the
 * corruptedtime or corruptedsource extensions, then parses the payload. It converts each JSON
 * field according to the type of the matching meta primitive, checks required fields, and then
 * stamps system attributes from the event envelope. Validation must run after the payload values
 * are set, because it reads them back from the instance. Number-format and null-pointer failures
 * are rethrown as ConversionException, and every other exception propagates unchanged.
 */
package com.dravivo.databroker.utils

import com.dravivo.databroker.utils.exceptions.ConversionException
import com.dravivo.systemwideinterfaces.core.IContext
import com.dravivo.systemwideinterfaces.core.IDravivoObject
import com.dravivo.systemwideinterfaces.core.meta.IDataValidation
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive
import io.cloudevents.CloudEvent
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import java.math.BigDecimal
import java.time.Instant
import java.util.Date

interface CloudEventToMxObject {
    fun fromBusinessEventToDravivoObject(
        context: IContext, baseInstance: IDravivoObject, event: CloudEvent
    ): IDravivoObject

    /**
     * Responsible for translating the cloud event to a Dravivo object.
     */
    companion object BusinessEventDeserializer : CloudEventToMxObject {
        /**
         * The caller's baseInstance is mutated in place and returned; no new object is created
         * here.
         */
        override fun fromBusinessEventToDravivoObject(
            context: IContext, baseInstance: IDravivoObject, event: CloudEvent
        ): IDravivoObject {
            // A missing payload makes event.data!! throw NullPointerException, which the catch
            // wraps; a payload that is not a JSON object fails the cast with ClassCastException,
            // which is rethrown unchanged.
            try {
                // The mere presence of either extension aborts the conversion, whatever its value,
                // before the payload is read.
                if (event.getExtension("corruptedtime") != null || event.getExtension("corruptedsource") != null) {
                    throw ConversionException("Error while deserializing, sending message to dead letter queue.")
                }
                // Parse data input
                val jsonPayload: JsonElement = Json.parseToJsonElement(String(event.data!!.toBytes()))

                // Get all entity primitives and key by attributes name
                val primitives = baseInstance.metaObject.metaPrimitives.associateBy { it.name }

                // Insert values for the corresponding entity for all attributes received
                (jsonPayload as JsonObject).forEach {
                    // A JSON key with no matching primitive yields null and is skipped, so unknown
                    // fields are ignored rather than rejected.
                    val value = getFieldValue(it.value, primitives[it.key]) ?: return@forEach
                    // The JSON key is used directly as the attribute name, so keys must match
                    // entity attribute names exactly.
                    baseInstance.setValue(context, it.key, value)
                }

                // Check if all the keys which are required are present in the received JSON
                validateRequiredFields(baseInstance, context)

                // Set value for system attributes.
                baseInstance.setValue(context, BusinessEventAttribute.EventId.attributeName, event.id)
                // A missing source stores null rather than an empty string.
                baseInstance.setValue(context, BusinessEventAttribute.SourceName.attributeName, event.source?.toString())
                baseInstance.setValue(
                    context, BusinessEventAttribute.Subject.attributeName, event.subject ?: ""
                )   // Set to empty if null.
                baseInstance.setValue(context, BusinessEventAttribute.EventName.attributeName, event.type)

                val publishedTime = event.time?.toInstant()?.let { Date.from(it) } ?: ""
                baseInstance.setValue(
                    context, BusinessEventAttribute.PublishedTimestamp.attributeName, publishedTime
                )   // Set to empty if null.

                // The consumed time is the instance's own creation date, not a value carried by
                // the event.
                baseInstance.setValue(
                    context, BusinessEventAttribute.ConsumedTimestamp.attributeName, baseInstance.getCreatedDate(context)
                )
                return baseInstance
            } catch (e: Exception) {
                // Only these two exception types are wrapped; for example, "12.5x" sent for a
                // Decimal field makes BigDecimal throw NumberFormatException, which surfaces as
                // ConversionException.
                when (e) {
                    is java.lang.NumberFormatException, is NullPointerException -> {
                        throw ConversionException("Could not get the correct type of field", e)
                    }

                    else -> throw e
                }
            }

        }

        private fun getFieldValue(fieldValue: JsonElement?, primitive: IMetaPrimitive?): Any? {
            if (fieldValue == null || primitive == null) return null
            // Throws IllegalArgumentException when the value is a JSON array or object; that
            // exception is not wrapped by the catch above.
            val jsonValuePrimitive = fieldValue.jsonPrimitive
            // Primitive types not listed below fall to the else branch and throw
            // ConversionException.
            return when (primitive.type) {
                // The content is the raw text without quotes, so a JSON number 5 sent for a String
                // field is stored as "5".
                IMetaPrimitive.PrimitiveType.String, IMetaPrimitive.PrimitiveType.HashString, IMetaPrimitive.PrimitiveType.Enum -> jsonValuePrimitive.content
                // Stores the UTF-8 bytes of the text itself; the text is not decoded first.
                IMetaPrimitive.PrimitiveType.Binary -> jsonValuePrimitive.content.toByteArray()
                IMetaPrimitive.PrimitiveType.Boolean -> jsonValuePrimitive.boolean
                // Parsing from the text keeps exact precision, so "0.1" stays 0.1 instead of
                // passing through a double.
                IMetaPrimitive.PrimitiveType.Decimal -> BigDecimal(jsonValuePrimitive.content)
                IMetaPrimitive.PrimitiveType.Integer -> jsonValuePrimitive.int
                IMetaPrimitive.PrimitiveType.Long -> jsonValuePrimitive.long
                // Format example: 2022-11-11T06:21:01.107Z
                IMetaPrimitive.PrimitiveType.DateTime -> Date.from(
                    Instant.parse(jsonValuePrimitive.content)
                )

                else -> throw ConversionException("Could not get the correct type of field")
            }
        }

        private fun validateRequiredFields(baseInstance: IDravivoObject, context: IContext) {
            baseInstance.metaObject.dataValidations.filter {
                it.validationType == IDataValidation.ValidationType.REQUIRED
            }.forEach { requiredField ->
                val metaPrimitiveRequired = requiredField.metaPrimitive
                // A field fails only when it is unset and has no non-empty default; a missing
                // field whose default is "0" passes.
                if (baseInstance.getValue<Any?>(context, metaPrimitiveRequired.name) == null && (metaPrimitiveRequired.defaultValue == null || metaPrimitiveRequired.defaultValue == "")) {
                    throw ConversionException(
                        "The received event does not contain the field " + metaPrimitiveRequired.name + ". " + "This field is contained in the entity " + metaPrimitiveRequired.parent.name + "."
                    )
                }
            }
        }

    }
}
