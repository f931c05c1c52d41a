/*
 * Runs the data broker end to end. It sets up an embedded broker, a core with the Warehouse model,
 * a configuration and a ConsumerHandler started by runtime events, and a producer sending Avro
 * product messages. Each step sends one message, waits for a statistics counter or a log line, and
 * then prints every product.
 */
package com.dravivo.example

import com.dravivo.basis.component.MxRuntime
import com.dravivo.basis.event.EventConstants._
import com.dravivo.databroker.DataBrokerStatistics._
import com.dravivo.databroker.factories.{KafkaAdminFactoryImpl, KafkaConsumerFactory}
import com.dravivo.databroker.utils.{AvroToDravivo, DravivoWrapper}
import com.dravivo.databroker.{ConsumerHandler, DataBrokerConfiguration}
import com.dravivo.runtime.InMemoryCore
import com.sksamuel.avro4s.DataFormat
import com.sksamuel.avro4s.kafka.GenericSerde
import io.github.embeddedkafka.{EmbeddedKafka, EmbeddedKafkaConfig}
import org.apache.avro.SchemaBuilder
import org.apache.avro.file.DataFileWriter
import org.apache.avro.generic.{GenericData, GenericDatumWriter, GenericRecord}
import org.apache.kafka.clients.producer.{KafkaProducer, ProducerRecord}
import org.apache.kafka.common.serialization.StringSerializer
import org.osgi.service.event.Event
import shapeless.Coproduct

import java.io.ByteArrayOutputStream
import scala.jdk.CollectionConverters._

/**
 * The data broker in the stand-in runtime, over a real Kafka broker in-process: the runtime starts it, then,
 * as the other side would, this sends messages that create, update and delete Warehouse.Product objects.
 */
object DataBrokerExample {
  private val productSchema = SchemaBuilder.record("Product").fields()
    .requiredLong("ID").optionalString("Name").optionalString("Price").optionalInt("Stock").endRecord()

  /**
   * Encodes one product as an Avro data file, whose header carries the schema the consumer decodes
   * with.
   */
  private def avro(id: Long, name: String, price: String, stock: Int): Array[Byte] = {
    val record = new GenericData.Record(productSchema)
    Seq("ID" -> Long.box(id), "Name" -> name, "Price" -> price, "Stock" -> Int.box(stock)).foreach { case (k, v) => record.put(k, v) }
    val out = new ByteArrayOutputStream()
    val writer = new DataFileWriter[GenericRecord](new GenericDatumWriter[GenericRecord](productSchema)).create(productSchema, out)
    writer.append(record)
    writer.close()
    out.toByteArray
  }

  /**
   * The keys name the object by ID, and a None payload makes the message a delete.
   */
  private def message(id: Long, payload: Option[Array[Byte]]) =
    DravivoWrapper(Map("keys" -> Coproduct[DravivoWrapper.StringMap](Map("ID" -> id.toString))), payload)

  private def event(topic: String, properties: (String, AnyRef)*) = new Event(topic, properties.toMap.asJava)

  def main(args: Array[String]): Unit = {
    val broker = "localhost:" + EmbeddedKafka.start()(EmbeddedKafkaConfig(0, 0)).config.kafkaPort
    sys.addShutdownHook(EmbeddedKafka.stop())
    val core = new InMemoryCore().load("Warehouse.json")
    core.setConstant("Warehouse.KafkaUrl", broker)

    val configuration = new DataBrokerConfiguration(core)
    // Only enabling is set, so the thread limit keeps its default of five.
    configuration.handleEvent(event(ConfigurationUpdatedTopic, "DATABROKER.ENABLED" -> "true"))
    val handler = new ConsumerHandler(core, configuration, new AvroToDravivo(core), new KafkaConsumerFactory, new KafkaAdminFactoryImpl)
    handler.setMxRuntime(new MxRuntime(core))
    handler.setSystemConfiguration(core.getConfiguration.getConstantValue(_))
    // The handler needs its runtime and constant lookup before this event, which starts the
    // consumers.
    handler.handleEvent(event(RuntimeBeforeRunningTopic))

    val producer = new KafkaProducer(Map[String, AnyRef]("bootstrap.servers" -> broker).asJava, new StringSerializer, new GenericSerde[DravivoWrapper](DataFormat))
    // Waits at most 60 seconds and prints the products either way, so a step that times out still
    // goes on.
    def step(title: String, wrapper: DravivoWrapper)(done: => Boolean): Unit = {
      producer.send(new ProducerRecord("products", wrapper)).get()
      val end = System.currentTimeMillis + 60000
      while (!done && System.currentTimeMillis < end) Thread.sleep(200)
      println(s"$title:")
      core.objects("Warehouse.Product").forEach(product => println(s"  $product"))
    }
    // The counters are process-wide and start at zero in this JVM, so the expected totals run on
    // from step to step.
    step("Created product 1", message(1, Some(avro(1, "Chair", "49.90", 12))))(CountEntitiesCreated.get == 1)
    step("Created product 2", message(2, Some(avro(2, "Table", "199.00", 3))))(CountEntitiesCreated.get == 2)
    step("Updated product 1", message(1, Some(avro(1, "Chair", "44.90", 11))))(CountEntitiesUpdated.get == 1)
    // A message with no payload, so product 2 goes away and the delete counter reaches 1.
    step("Deleted product 2", message(2, None))(CountEntitiesDeleted.get == 1)
    // This payload is not Avro data. The consumer logs it as invalid, and the step waits for that
    // line.
    step("Sent a payload that is not Avro data", message(3, Some("not avro".getBytes)))(core.getLogLines.asScala.exists(_.contains("Invalid message")))
    core.getLogLines.asScala.filter(_.contains("Invalid message")).foreach(line => println(s"Logged: $line"))
    println(s"Statistics: ${CountEntitiesCreated.get} created, ${CountEntitiesUpdated.get} updated, ${CountEntitiesDeleted.get} deleted")

    // The stop event ends the consumers before the exit.
    handler.handleEvent(event(DataBrokerStopTopic))
    println("Data broker stopped")
    // Exits even with threads left, and the shutdown hook stops the broker.
    System.exit(0)
  }
}
