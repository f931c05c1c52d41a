/*
 * Holds two data broker settings in a mutable config map: an enabled flag, defaulting to false,
 * and a maximum consumer thread count, defaulting to 5. ConsumerHandler reads these through run
 * and maxConsumerThreads. The component is also registered for the configuration-updated and
 * model-loaded topics through ConfigurationEventHandler.
 */
package com.dravivo.databroker

import com.dravivo.configuration.ConfigTypes.ConfigType
import com.dravivo.configuration.{ConfigParam, ConfigTypes, ConfigValue, Configuration, ConfigurationEventHandler}
import com.dravivo.logging.{ILogManager, ILogNode}
import org.osgi.service.component.annotations.{Activate, Component, Reference}
import org.osgi.service.event.EventHandler

@Component(
  service = Array(classOf[DataBrokerConfiguration], classOf[EventHandler]),
  property = Array(
    "event.topics:String=com/dravivo/events/configuration/updated",
    "event.topics:String=com/dravivo/events/model/loaded"
  )
)
class DataBrokerConfiguration @Activate()(
  @Reference logManager: ILogManager
  ) extends Configuration with ConfigurationEventHandler {

  import DataBrokerConfiguration._

  override val logger: ILogNode = logManager.getLogNode("MaterializedView")
  private val defaultRunDataBroker = false
  private val defaultMaxConsumerThreads = 5

  override protected def getConfiguration: Configuration = this

  override protected val config: scala.collection.mutable.Map[ConfigParam, ConfigValue] = scala.collection.mutable.Map(
    RunDataBroker -> configValue(ConfigTypes.Boolean, Some(defaultRunDataBroker)),
    MaxConsumerThreads -> configValue(ConfigTypes.Int, Some(defaultMaxConsumerThreads))
  )

  /**
   * Values are stored untyped, so the getter casts; the map is built with both keys, so the lookup
   * finds an entry.
   */
  def run: Boolean = config(RunDataBroker).value.asInstanceOf[Boolean]

  def maxConsumerThreads: Int = config(MaxConsumerThreads).value.asInstanceOf[Int]

  private def configValue(expectedType: ConfigType, value: Option[Any]) = {
    // orNull turns None into a null value.
    ConfigValue(expectedType, value.orNull)
  }
}

object DataBrokerConfiguration {
  /**
   * These parameter names are the keys the settings are stored under in config.
   */
  val RunDataBroker = ConfigTypes.asParam("DATABROKER.ENABLED")
  val MaxConsumerThreads = ConfigTypes.asParam("DATABROKER.MaxConsumerThreads")
}
