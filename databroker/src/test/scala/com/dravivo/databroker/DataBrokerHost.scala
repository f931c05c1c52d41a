/*
 * Test fixture for the data broker. Each host wires a configuration and a ConsumerHandler to its
 * own in-memory core, while the companion starts one embedded broker and produces messages shaped
 * as the other side sends them. Tests call start, then send, then waitFor a condition on products
 * or the statistics counters, and finally stop.
 */
package com.dravivo.databroker

import com.dravivo.basis.component.MxRuntime
import com.dravivo.basis.event.EventConstants._
import com.dravivo.databroker.factories.{KafkaAdminFactoryImpl, KafkaConsumerFactory}
import com.dravivo.databroker.utils.{AvroToDravivo, DravivoWrapper}
import com.dravivo.runtime.InMemoryCore
import com.dravivo.systemwideinterfaces.core.IDravivoObject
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

/** The runtime's part for one app (a core of its own, so a consumer group of its own) on the test class's broker. */
class DataBrokerHost(model: String = "Warehouse.json") {
  val core: InMemoryCore = new InMemoryCore().load(model)
  // Points the model's broker constant at the embedded broker, which starts on first use.
  core.setConstant("Warehouse.KafkaUrl", DataBrokerHost.broker)

  /**
   * Builds a new configuration and handler on each call. The runtime and the constant lookup are
   * set before the before-running event, which is what starts the consumers.
   */
  def start(enabled: Boolean = true, maxConsumerThreads: Int = 5): ConsumerHandler = {
    val configuration = new DataBrokerConfiguration(core)
    configuration.handleEvent(DataBrokerHost.event(ConfigurationUpdatedTopic,
      "DATABROKER.ENABLED" -> enabled.toString, "DATABROKER.MaxConsumerThreads" -> maxConsumerThreads.toString))
    val handler = new ConsumerHandler(core, configuration, new AvroToDravivo(core), new KafkaConsumerFactory, new KafkaAdminFactoryImpl)
    handler.setMxRuntime(new MxRuntime(core))
    handler.setSystemConfiguration(core.getConfiguration.getConstantValue(_))
    handler.handleEvent(DataBrokerHost.event(RuntimeBeforeRunningTopic))
    handler
  }

  def stop(handler: ConsumerHandler): Unit = handler.handleEvent(DataBrokerHost.event(DataBrokerStopTopic))

  /**
   * Read afresh from the core on each call, keyed by ProductId.
   */
  def products: Map[Long, IDravivoObject] =
    core.objects("Warehouse.Product").asScala.map(p => p.getValue[java.lang.Long](core.createSystemContext, "ProductId").longValue -> p).toMap
}

/** A real Kafka broker in-process for the test class (each runs in its own JVM), and the other side's messages. */
object DataBrokerHost {
  /**
   * Lazy, so the broker starts once per JVM on first use. Ports of 0 let it pick free ones, and
   * the real Kafka port is read back.
   */
  lazy val broker: String = {
    sys.addShutdownHook(EmbeddedKafka.stop())
    "localhost:" + EmbeddedKafka.start()(EmbeddedKafkaConfig(0, 0)).config.kafkaPort
  }

  /**
   * Messages go without a key, and the value is the wrapper serialized by avro4s.
   */
  private lazy val producer = new KafkaProducer(Map[String, AnyRef]("bootstrap.servers" -> broker).asJava,
    new StringSerializer, new GenericSerde[DravivoWrapper](DataFormat))
  private val productSchema = SchemaBuilder.record("Product").fields()
    .requiredLong("ID").optionalString("Name").optionalString("Price").optionalInt("Stock").endRecord()

  def event(topic: String, properties: (String, AnyRef)*) = new Event(topic, properties.toMap.asJava)

  /** Sends the product's keys and, unless it is deleted, its Avro data (a data file with its schema). */
  def send(id: Long, product: Option[(String, String, Int)], payload: Option[Array[Byte]] = None): Unit = {
    // An explicit payload wins. With neither a payload nor a product the message has no payload,
    // which marks a delete.
    val data = payload.orElse(product.map { case (name, price, stock) =>
      val record = new GenericData.Record(productSchema)
      Seq("ID" -> Long.box(id), "Name" -> name, "Price" -> price, "Stock" -> Int.box(stock)).foreach { case (k, v) => record.put(k, v) }
      val out = new ByteArrayOutputStream()
      // A data file carries its schema in its header, and the consumer side reads it back with the
      // first record.
      val writer = new DataFileWriter[GenericRecord](new GenericDatumWriter[GenericRecord](productSchema)).create(productSchema, out)
      writer.append(record)
      // Closing flushes the record into the stream before its bytes are taken.
      writer.close()
      out.toByteArray
    })
    // get() blocks until the broker acknowledges, so a failed send throws here.
    producer.send(new ProducerRecord("products", DravivoWrapper(Map("keys" -> Coproduct[DravivoWrapper.StringMap](Map("ID" -> id.toString))), data))).get()
  }

  /** Polls until the condition holds, for at most 60 seconds. */
  def waitFor(what: String)(condition: => Boolean): Unit = {
    val end = System.currentTimeMillis + 60000
    while (!condition) {
      // Fails the test, naming what was awaited. The by-name condition is evaluated anew on each
      // pass.
      if (System.currentTimeMillis > end) throw new AssertionError(s"Timed out waiting for $what")
      Thread.sleep(200)
    }
  }
}
