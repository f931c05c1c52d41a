/*
 * Runs the business events library end to end. It sets up an embedded broker, a core with two
 * models and its server and channel constants, the core proxy initialized with that core, a
 * microflow that queues its order parameter, a subscription to it and a producer. After
 * publishing, main waits for three handled orders, checks that a two-parameter handler is refused,
 * and shuts the consumers down.
 */
package com.dravivo.example

import com.dravivo.databroker.factories.EventConsumerFactory
import com.dravivo.databroker.services.{ProducerService, SubscriptionService}
import com.dravivo.databroker.utils.{ConfigurationProvider, CoreProxyImpl}
import com.dravivo.runtime.InMemoryCore
import com.dravivo.systemwideinterfaces.core.IDravivoObject
import io.github.embeddedkafka.{EmbeddedKafka, EmbeddedKafkaConfig}

import java.util.concurrent.{LinkedBlockingQueue, TimeUnit}
import scala.jdk.CollectionConverters._

/**
 * The business events library in the stand-in runtime, over a real Kafka broker in-process: subscribes a
 * handler, publishes four events (three of its name), prints what the handler received, then stops.
 */
object BusinessEventsExample {
  def main(args: Array[String]): Unit = {
    val broker = "localhost:" + EmbeddedKafka.start()(EmbeddedKafkaConfig(0, 0)).config.kafkaPort
    sys.addShutdownHook(EmbeddedKafka.stop())
    val core = new InMemoryCore().load("BusinessEvents.json").load("App.json")
    core.setConstant("BusinessEvents.ServerUrl", broker)
    core.setConstant("BusinessEvents.ChannelName", "orders")
    val proxy = CoreProxyImpl.INSTANCE
    proxy.initialize(core, null, null, null, core.getMetrics, null)
    val context = core.createSystemContext

    // Lets the main thread wait for the orders that the microflow receives.
    val handled = new LinkedBlockingQueue[IDravivoObject]()
    core.registerMicroflow("App.HandleOrder", Map("order" -> "App.OrderReceived").asJava, p => handled.add(p.get("order").asInstanceOf[IDravivoObject]))
    val subscriptions = SubscriptionService.Companion.instantiateSubscriptionService(
      new ConfigurationProvider(proxy), context, proxy, EventConsumerFactory.EventConsumerFactoryImpl.INSTANCE)
    subscriptions.registerSubscription("App.OrderPlaced", "App.OrderPlaced", "OrderPlaced", "App.HandleOrder", true)

    val producer = new ProducerService(new ConfigurationProvider(proxy), proxy)
    for ((number, customer, eventName) <- Seq((1, "Ada", "OrderPlaced"), (2, "Grace", "OrderPlaced"), (3, "Linus", "OrderCancelled"), (4, "Barbara", "OrderPlaced"))) {
      val order = core.instantiate(context, "App.OrderPlaced")
      order.setValue(context, "Number", Int.box(number))
      order.setValue(context, "Customer", customer)
      // Total is ten times the number, so order 3 carries 30.
      order.setValue(context, "Total", new java.math.BigDecimal(number * 10))
      order.setValue(context, "EventName", eventName)
      producer.schedulePublish(order, context)
      println(s"Published $eventName #$number for $customer")
    }
    for (_ <- 1 to 3) {
      // Waits up to 60 seconds. On timeout poll gives null, which is printed as is.
      val order = handled.poll(60, TimeUnit.SECONDS)
      println(s"Handler received: $order")
    }

    core.registerMicroflow("App.HandleTwo", Map("first" -> "App.OrderReceived", "second" -> "App.OrderReceived").asJava, _ => ())
    // Only a RuntimeException is caught and printed, and if the call succeeds nothing is printed.
    try subscriptions.registerSubscription("App.OrderPlaced", "App.OrderPlaced", "OrderPlaced", "App.HandleTwo", true)
    catch { case e: RuntimeException => println(s"Two-parameter handler refused: ${e.getMessage}") }

    SubscriptionService.Companion.shutdownService()
    println("Consumers stopped")
    // Exits the JVM even with threads still running, and the shutdown hook then stops the broker.
    System.exit(0)
  }
}
