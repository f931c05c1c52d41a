/* Stands in for the application runtime, which is a host program that is not here: called members only. */
package com.dravivo.configuration

import com.dravivo.configuration.ConfigTypes.ConfigType
import com.dravivo.logging.ILogNode
import org.osgi.service.event.{Event, EventHandler}

import scala.collection.mutable
import scala.util.Try

case class ConfigParam(name: String)

case class ConfigValue(expectedType: ConfigType, value: Any)

object ConfigTypes {
  sealed abstract class ConfigType(val parse: String => Any)
  case object Boolean extends ConfigType(_.trim.toBoolean)
  case object Int extends ConfigType(_.trim.toInt)

  def asParam(name: String): ConfigParam = ConfigParam(name)
}

/** A component's settings: each parameter with its type and current value. */
trait Configuration {
  val logger: ILogNode
  protected val config: mutable.Map[ConfigParam, ConfigValue]

  /** Sets each parameter that the source names to its value parsed to the parameter's type; a bad value is logged and left out. */
  def update(source: String => Option[Any]): Unit =
    for ((param, current) <- config; raw <- source(param.name)) {
      Try(current.expectedType.parse(raw.toString)).fold(
        e => logger.warn(s"Ignoring setting ${param.name}=$raw", e),
        value => config(param) = ConfigValue(current.expectedType, value)
      )
    }
}

/** Updates the configuration from the properties of each configuration or model event it receives. */
trait ConfigurationEventHandler extends EventHandler {
  protected def getConfiguration: Configuration

  override def handleEvent(event: Event): Unit = getConfiguration.update(name => Option(event.getProperty(name)))
}
