package com.dravivo.databroker.factories

import com.dravivo.databroker.utils.DravivoWrapper
import org.apache.kafka.clients.consumer.Consumer

trait StreamingConsumerFactory {
  /**
   * Each call builds a new consumer that the caller must close; it logs in with SASL when both a user name and
   * a password are given.
   */
  def instantiateConsumer(server: String, groupId: String, username: Option[String], password: Option[String]): Consumer[String, DravivoWrapper]
}
