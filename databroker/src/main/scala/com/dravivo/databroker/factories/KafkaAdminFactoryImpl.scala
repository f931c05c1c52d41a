/*
 * OSGi component that builds Kafka Admin clients configured with nothing but the bootstrap server
 * address.
 */
package com.dravivo.databroker.factories

import org.apache.kafka.clients.admin.Admin
import org.apache.kafka.clients.admin.AdminClient
import org.osgi.service.component.annotations.Activate
import org.osgi.service.component.annotations.Component

import scala.jdk.CollectionConverters.MapHasAsJava

@Component
class KafkaAdminFactoryImpl @Activate() extends KafkaAdminFactory {

  override def instantiateKafkaAdmin(brokerUrl: String): Admin = {
    // The brokerUrl string becomes bootstrap.servers unchanged; the caller owns the returned
    // client and must close it.
    AdminClient.create(Map[String, AnyRef]("bootstrap.servers" -> brokerUrl).asJava)
  }
}
