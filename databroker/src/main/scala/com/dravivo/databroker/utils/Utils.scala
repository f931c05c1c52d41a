package com.dravivo.databroker.utils

import com.dravivo.databroker.model.kafka.KafkaAttribute
import org.apache.avro.file.DataFileStream
import org.apache.avro.generic.{GenericDatumReader, GenericRecord}
import org.apache.kafka.common.errors.WakeupException
import org.apache.olingo.commons.api.edm.provider.CsdlSchema
import org.apache.olingo.server.core.MetadataParser

import java.io.{ByteArrayInputStream, StringReader}
import scala.annotation.tailrec
import scala.util.{Failure, Success, Try}

object Utils {
  private val DefaultAttempts = 3

  /**
   * Calls f until it gives a value, at most attempts times; when none does, the fallback gets the last
   * failure, if any. A WakeupException, which means the consumer is being stopped, goes to the caller at once.
   */
  def retry[T](attempts: Int = DefaultAttempts)(f: () => Option[T])(fallback: Option[Throwable] => T): T = {
    @tailrec
    def attempt(left: Int, lastFailure: Option[Throwable]): T =
      if (left <= 0) fallback(lastFailure)
      else
        Try(f()) match {
          case Success(Some(value)) => value
          case Success(None)        => attempt(left - 1, lastFailure)
          case Failure(e: WakeupException) => throw e
          case Failure(e)           => attempt(left - 1, Some(e))
        }
    attempt(attempts, None)
  }

  def retry[T](f: () => Option[T])(fallback: Option[Throwable] => T): T = retry[T]()(f)(fallback)

  /**
   * Maps each remote name to the name of the entity attribute it fills ("M.Order.Id" gives "Id").
   */
  def attributeMappingProcess(attributes: Vector[KafkaAttribute]): Map[String, String] =
    attributes.map(attribute => attribute.name -> attribute.attribute.substring(attribute.attribute.lastIndexOf('.') + 1)).toMap

  /**
   * The first schema of an EDMX metadata document.
   */
  def readEdmxSchema(metadata: String): CsdlSchema =
    new MetadataParser().buildEdmProvider(new StringReader(metadata)).getSchemas.get(0)

  /**
   * The first record of a payload in Avro's data file format, which carries its own schema.
   */
  def transformByteArrayToGenericRecord(payload: Array[Byte]): GenericRecord = {
    val reader = new DataFileStream[GenericRecord](new ByteArrayInputStream(payload), new GenericDatumReader[GenericRecord]())
    try reader.next()
    finally reader.close()
  }

  /**
   * Renames the metadata's keys from remote names to attribute names; a key with no mapping keeps its name.
   */
  def mapMetadataKeyValueToRealKey(keys: Map[String, String], attributeMapping: Map[String, String]): Map[String, String] =
    keys.map { case (key, value) => attributeMapping.getOrElse(key, key) -> value }

  /**
   * The XPath query for the objects of the entity whose attributes have these values.
   */
  def buildReferenceXPathQuery(entityName: String, keys: Map[String, String]): String =
    keys.map { case (attribute, value) => s"$attribute='${value.replace("'", "''")}'" }.mkString(s"//$entityName[", " and ", "]")
}
