/* Stands in for the application runtime, which is a host program that is not here: called members only. */
package com.dravivo.integration.util

object IteratorUtil {
  implicit class RichIterable[A](val items: Iterable[A]) extends AnyVal {
    def toBreakoutMap[K, V](entry: A => (K, V)): Map[K, V] = items.iterator.map(entry).toMap
  }
}
