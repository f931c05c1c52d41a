package com.dravivo.databroker.factories

import org.apache.kafka.clients.consumer.Consumer

trait StreamingConsumerFactory {
  /**
   * Each call builds a new consumer that the caller must close.
   */
  def instantiateConsumer(server: String, groupId: String): Consumer[String, DravivoWrapper]
}
