package com.dravivo.databroker

import java.util.concurrent.atomic.AtomicLong

/**
 * How many objects the consumers created, updated and deleted since the runtime started.
 */
object DataBrokerStatistics {
  val CountEntitiesCreated = new AtomicLong()
  val CountEntitiesUpdated = new AtomicLong()
  val CountEntitiesDeleted = new AtomicLong()
}
