package com.dravivo.databroker.utils

import shapeless.{:+:, CNil}

/**
 * A consumed message: its metadata (the object's keys under "keys") and, unless the object was deleted, the
 * object's Avro data as payload.
 */
case class DravivoWrapper(metadata: Map[String, DravivoWrapper.StringMap], payload: Option[Array[Byte]])

object DravivoWrapper {
  /** A metadata value: a string or a map of strings. */
  type StringMap = String :+: Map[String, String] :+: CNil
}
