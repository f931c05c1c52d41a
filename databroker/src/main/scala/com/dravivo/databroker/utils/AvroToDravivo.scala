/*
 * Fills entity objects from decoded Avro records. The five-argument method has the core
 * instantiate the entity and passes the new object on. The six-argument one walks the entity's
 * mapping, converts each record value by its attribute's primitive type through toValue, and sets
 * it. Any exception on the way is logged with the record and gives None.
 */
package com.dravivo.databroker.utils

import com.dravivo.basis.component.InternalCore
import com.dravivo.databroker.EntityMappingsHolder
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive.PrimitiveType
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}
import org.apache.avro.generic.GenericRecord
import org.apache.olingo.commons.api.edm.provider.CsdlSchema
import org.osgi.service.component.annotations.{Activate, Component, Reference}

import java.nio.ByteBuffer
import java.time.OffsetDateTime
import java.util.Date
import scala.jdk.CollectionConverters._
import scala.util.Try

/**
 * Fills entity objects from Avro records, through the entity's mapping of remote names to attributes.
 */
@Component(service = Array(classOf[AvroToDravivo]))
class AvroToDravivo @Activate() (@Reference core: InternalCore) {
  private lazy val logger = core.getLogger("MaterializedView")

  /**
   * A new object of the entity, filled from the record.
   */
  def avroRecordToDravivo(
    context: IContext,
    currentEntity: EntityMappingsHolder,
    otherEntities: Seq[EntityMappingsHolder],
    edmxSchema: CsdlSchema,
    genericRecord: GenericRecord
  ): Option[IDravivoObject] =
    avroRecordToDravivo(context, currentEntity, otherEntities, edmxSchema, genericRecord, core.instantiate(context, currentEntity.entityName))

  /**
   * Sets each mapped attribute that the entity's remote schema and the record both hold to the record's value,
   * as the attribute's type; None, logged, when a value does not fit its attribute.
   */
  def avroRecordToDravivo(
    context: IContext,
    currentEntity: EntityMappingsHolder,
    otherEntities: Seq[EntityMappingsHolder],
    edmxSchema: CsdlSchema,
    genericRecord: GenericRecord,
    mxObj: IDravivoObject
  ): Option[IDravivoObject] = Try {
    // Attribute name to primitive type. A mapped attribute absent here makes types(attribute)
    // throw, and the Try turns that into None.
    val types = mxObj.getMetaObject.getMetaPrimitives.asScala.map(primitive => primitive.getName -> primitive.getType).toMap
    for {
      (remoteName, attribute) <- currentEntity.attributeMapping
      if currentEntity.schema.getField(remoteName) != null
      // The position comes from the record's own schema, the one it was decoded with. A null field
      // value sets the attribute to null without conversion.
      field <- Option(genericRecord.getSchema.getField(remoteName))
    } mxObj.setValue(context, attribute, Option(genericRecord.get(field.pos)).map(toValue(_, types(attribute))).orNull)
    mxObj
  }.fold(e => { logger.error(s"Record does not fit entity ${currentEntity.entityName}: $genericRecord", e); None }, Some(_))

  /**
   * Numbers and booleans go through toString, so a boxed Integer, a Long or Avro text all parse.
   * For an Integer attribute "12" gives 12, while "abc" or "3000000000" throws
   * NumberFormatException.
   */
  private def toValue(value: AnyRef, attributeType: PrimitiveType): AnyRef = attributeType match {
    case PrimitiveType.Integer                        => Int.box(value.toString.toInt)
    case PrimitiveType.Long | PrimitiveType.AutoNumber => Long.box(value.toString.toLong)
    case PrimitiveType.Boolean                        => Boolean.box(value.toString.toBoolean)
    // Built from text, so "44.90" keeps its scale of 2.
    case PrimitiveType.Decimal                        => new java.math.BigDecimal(value.toString)
    case PrimitiveType.DateTime =>
      value match {
        // A Long is taken as milliseconds since the epoch.
        case millis: java.lang.Long => new Date(millis)
        // Any other value must be ISO-8601 text with an offset, such as Z or +01:00.
        case text                   => Date.from(OffsetDateTime.parse(text.toString).toInstant)
      }
    case PrimitiveType.Binary =>
      value match {
        // Copies the remaining bytes through a duplicate, so the record's buffer keeps its
        // position.
        case bytes: ByteBuffer => val copy = new Array[Byte](bytes.remaining); bytes.duplicate.get(copy); copy
        case other             => other.toString.getBytes
      }
    case _ => value.toString
  }
}
