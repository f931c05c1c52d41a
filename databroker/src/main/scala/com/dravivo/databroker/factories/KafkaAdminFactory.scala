/*
 * Hides how a Kafka Admin client is created for a given broker address.
 */
package com.dravivo.databroker.factories

import org.apache.kafka.clients.admin.Admin

trait KafkaAdminFactory {

  def instantiateKafkaAdmin(brokerUrl: String): Admin
}
