/*
 * Derives an Avro schema from an EDMX schema. The result is an outer record named Entities in the
 * EDMX namespace, with one record-typed field per entity type. Each of those records has fields
 * that follow the type's properties, and avroType chooses each primitive type.
 */
package com.dravivo.databroker.utils

import org.apache.avro.{JsonProperties, Schema}
import org.apache.olingo.commons.api.edm.provider.{CsdlEntityType, CsdlSchema}

import scala.jdk.CollectionConverters._

object EDMXToAvro {

  /**
   * One record with a field per entity type of the EDMX schema, named as the type; each field's schema is a
   * record of the type's properties.
   */
  def convertToAvroSchema(schema: CsdlSchema): Schema = {
    val fields = schema.getEntityTypes.asScala.map(entityType =>
      new Schema.Field(entityType.getName, entitySchema(schema.getNamespace, entityType), null: String, null: AnyRef))
    Schema.createRecord("Entities", null, schema.getNamespace, false, fields.asJava)
  }

  private def entitySchema(namespace: String, entityType: CsdlEntityType): Schema = {
    val fields = entityType.getProperties.asScala.map { property =>
      val valueSchema = Schema.create(avroType(property.getType))
      // Null comes first in the union because Avro requires a union's default to match its first
      // branch. NULL_VALUE gives the null default, whereas a plain null means no default.
      if (property.isNullable)
        new Schema.Field(property.getName, Schema.createUnion(Schema.create(Schema.Type.NULL), valueSchema), null: String, JsonProperties.NULL_VALUE)
      else new Schema.Field(property.getName, valueSchema, null: String, null: AnyRef)
    }
    Schema.createRecord(entityType.getName, null, namespace, false, fields.asJava)
  }

  /** Decimals, dates, times and GUIDs travel as text. */
  private def avroType(edmType: String): Schema.Type = edmType match {
    case "Edm.Boolean"                                       => Schema.Type.BOOLEAN
    case "Edm.Byte" | "Edm.SByte" | "Edm.Int16" | "Edm.Int32" => Schema.Type.INT
    case "Edm.Int64"                                         => Schema.Type.LONG
    case "Edm.Single" | "Edm.Double"                         => Schema.Type.DOUBLE
    case "Edm.Binary"                                        => Schema.Type.BYTES
    // For example, Edm.Decimal, Edm.Date and Edm.Guid all become STRING, and Edm.Single widens to
    // DOUBLE.
    case _                                                   => Schema.Type.STRING
  }
}
