/* Stands in for the application runtime, which is a host program that is not here: called members only. */
package com.dravivo.integration.util

import scala.reflect.ClassTag

object CastExtensions {
  implicit class SafeCast(val value: Any) extends AnyVal {
    /** The value as a T, or None when it is not one. */
    def as[T: ClassTag]: Option[T] = value match {
      case t: T => Some(t)
      case _    => None
    }
  }
}
