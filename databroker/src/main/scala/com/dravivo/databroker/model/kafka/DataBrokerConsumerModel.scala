/*
 * Collects the documents of all given modules once and offers typed views of them.
 * consumedKafkaServices builds each consumed Kafka service, keyed by qualified name, and resolves
 * its entities through the component's store.
 */
package com.dravivo.databroker.model.kafka

import com.dravivo.basis.component.LocalComponent
import com.dravivo.integration.util.IteratorUtil.RichIterable
import com.dravivo.model.projects.{ModelDocument, ModelModule}

import scala.jdk.CollectionConverters._

class DataBrokerConsumerModel(modules: Iterable[ModelModule], component: LocalComponent) {

  lazy val allDocuments: Vector[ModelDocument] =
    modules.view.flatMap(_.getAllDocuments.asScala).toVector

  def documentNames[T <: ModelDocument](implicit m: Manifest[T]): Map[String, T] =
    documents[T].toBreakoutMap(document => document.getQualifiedName -> document)

  def documents[T <: ModelDocument](implicit m: Manifest[T]): Vector[T] =
    // The implicit Manifest acts as a ClassTag, so the type pattern on T is checked at runtime
    // despite erasure.
    allDocuments.collect { case document: T => document }

  lazy val consumedKafkaServices: Map[String, ConsumedKafkaService] = {
    val remoteEntities = new RemoteEntitiesFromModel(component.store)
    documentNames[ModelConsumedKafkaService].view.mapValues(ConsumedKafkaService(_, remoteEntities)).toMap
  }
}
