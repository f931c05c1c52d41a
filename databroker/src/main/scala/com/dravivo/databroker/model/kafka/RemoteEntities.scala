/*
 * Looks up model entities paired with their Kafka sources by source document.
 */
package com.dravivo.databroker.model.kafka

import com.dravivo.model.domainmodels._

trait RemoteEntities {
  def findEntities(
    sourceDocument: String
  ): Vector[(ModelEntity, ModelKafkaRemoteEntitySource)]
}
