/*
 * A runnable consumer that can also be told to stop its Kafka consumption.
 */
package com.dravivo.databroker

trait Consumer extends Runnable {
  def shutdownKafka(): Unit
}
