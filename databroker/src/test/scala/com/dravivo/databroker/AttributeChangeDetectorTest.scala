/*
 * Checks that restarting after the attribute mapping changed reads the topic from its start again,
 * so the two earlier products count as updates. A restart with the mapping unchanged reads only
 * the new message.
 */
package com.dravivo.databroker

import com.dravivo.databroker.DataBrokerHost.{send, waitFor}
import com.dravivo.databroker.DataBrokerStatistics._
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class AttributeChangeDetectorTest {
  @Test
  def aChangedMappingRewindsTheTopicSoEarlierMessagesAreReadAgainAndAnUnchangedOneDoesNot(): Unit = {
    val host = new DataBrokerHost
    val first = host.start()
    send(1, Some(("Chair", "49.90", 12)))
    send(2, Some(("Table", "199.00", 3)))
    waitFor("both products")(CountEntitiesCreated.get == 2)
    host.stop(first)

    host.core.load("WarehouseWithoutStock.json")
    host.core.setConstant("Warehouse.KafkaUrl", DataBrokerHost.broker)
    val second = host.start()
    waitFor("both products read again")(CountEntitiesUpdated.get == 2)
    host.stop(second)

    host.start()
    send(3, Some(("Lamp", "19.50", 7)))
    waitFor("the new product")(CountEntitiesCreated.get == 3)
    // Still 2, because the third start did not reread messages 1 and 2.
    assertEquals(2, CountEntitiesUpdated.get)
  }
}
