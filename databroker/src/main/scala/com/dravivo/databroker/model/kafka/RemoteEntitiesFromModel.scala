/*
 * Implements that lookup over a component model store. It pairs each entity whose source casts to
 * a Kafka remote source with that source, and indexes the pairs by source document.
 */
package com.dravivo.databroker.model.kafka

import com.dravivo.integration.util.CastExtensions.SafeCast
import com.dravivo.model.domainmodels._
import com.dravivo.modelstorage.ComponentModelStore

class RemoteEntitiesFromModel(store: ComponentModelStore)
    extends RemoteEntities {
  import scala.jdk.CollectionConverters._

  // Entities with a Kafka remote source, grouped by their source document
  private val entitiesPerKafkaService = {
    val entities = 
      store.getModelEntities.values.asScala.flatMap{entity => 
        entity.getSource.as[ModelKafkaRemoteEntitySource] match {
          case Some(source) => Some((entity, source))
          case None => None
        }
      }

    // The toMap forces the lazy mapValues view, so the index is built once at construction and
    // lookups see the store as it was then.
    entities.groupBy(_._2.getSourceDocument).view.mapValues(_.toVector).toMap
  }

  override def findEntities(
    sourceDocument: String
  ): Vector[(ModelEntity, ModelKafkaRemoteEntitySource)] =
    // An unknown document gives an empty vector rather than failing.
    entitiesPerKafkaService.getOrElse(sourceDocument, Vector())
}
