/*
 * Sends creates, an update, a delete and a payload that is not Avro through one host. It then
 * checks the objects left, their typed values, the counters and the logged error.
 */
package com.dravivo.databroker

import com.dravivo.databroker.DataBrokerHost.{send, waitFor}
import com.dravivo.databroker.DataBrokerStatistics._
import org.junit.jupiter.api.Assertions.{assertEquals, assertTrue}
import org.junit.jupiter.api.Test

import scala.jdk.CollectionConverters._

class ConsumerImplTest {
  @Test
  def messagesCreateUpdateAndDeleteTypedObjectsAndABadPayloadIsLoggedAndSkipped(): Unit = {
    val host = new DataBrokerHost
    host.start()
    val context = host.core.createSystemContext
    def value(id: Long, attribute: String): AnyRef = host.products(id).getValue[AnyRef](context, attribute)

    send(1, Some(("Chair", "49.90", 12)))
    send(2, Some(("Table", "199.00", 3)))
    send(1, Some(("Chair", "44.90", 11)))
    send(2, None)
    // This payload is logged as invalid and skipped, and product 4 after it still arrives.
    send(3, None, payload = Some("not avro".getBytes))
    send(4, Some(("Lamp", "19.50", 7)))
    waitFor("the last product")(host.products.contains(4))

    assertEquals(Set(1L, 4L), host.products.keySet)
    assertEquals(java.lang.Long.valueOf(1), value(1, "ProductId"))
    assertEquals("Chair", value(1, "Name"))
    assertEquals(new java.math.BigDecimal("44.90"), value(1, "Price"))
    assertEquals(Integer.valueOf(11), value(1, "Stock"))
    // Products 1, 2 and 4 were created. The second message for 1 is the update, and the empty one
    // for 2 is the delete.
    assertEquals((3L, 1L, 1L), (CountEntitiesCreated.get, CountEntitiesUpdated.get, CountEntitiesDeleted.get))
    assertTrue(host.core.getLogLines.asScala.exists(line => line.startsWith("ERROR") && line.contains("Invalid message")))
  }
}
