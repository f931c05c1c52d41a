/*
 * Holds a started job's `Future`, its `ConsumerDefinition`, and a start instant that defaults to
 * construction time.
 */
package com.dravivo.databroker.services

import java.time.Instant
import java.util.concurrent.Future

data class StartedJob(
    val job: Future<*>,
    val definition: ConsumerDefinition,
    val startedAt: Instant = Instant.now(),
)
