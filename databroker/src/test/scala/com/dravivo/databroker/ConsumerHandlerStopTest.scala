/*
 * Checks that the stop event makes the consumers leave their group, which the broker then reports
 * as empty, and that the shutdown is logged.
 */
package com.dravivo.databroker

import com.dravivo.databroker.DataBrokerHost.{send, waitFor}
import org.apache.kafka.clients.admin.Admin
import org.apache.kafka.common.ConsumerGroupState
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

import scala.jdk.CollectionConverters._

class ConsumerHandlerStopTest {
  @Test
  def theStopEventEndsTheConsumers(): Unit = {
    val host = new DataBrokerHost
    val handler = host.start()
    send(1, Some(("Chair", "49.90", 12)))
    waitFor("the product")(host.products.contains(1))

    host.stop(handler)

    // The host's consumer group is named after the core's project id.
    val group = host.core.getProjectId.toString
    val admin = Admin.create(Map[String, AnyRef]("bootstrap.servers" -> DataBrokerHost.broker).asJava)
    // EMPTY means the group exists with no members left.
    try waitFor("the consumer group to empty")(admin.describeConsumerGroups(List(group).asJava).all.get.get(group).state == ConsumerGroupState.EMPTY)
    finally admin.close()
    assertTrue(host.core.getLogLines.asScala.exists(_.startsWith("INFO MaterializedView: Shutting down consumer")))
  }
}
