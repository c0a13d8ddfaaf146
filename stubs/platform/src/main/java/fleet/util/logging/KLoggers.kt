// Stand-in for the host's logging: messages go to java.util.logging.
package fleet.util.logging

import java.util.logging.Level
import java.util.logging.Logger
import kotlin.reflect.KClass

class KLogger(private val logger: Logger) {
  val isErrorEnabled: Boolean get() = logger.isLoggable(Level.SEVERE)
  val isDebugEnabled: Boolean get() = logger.isLoggable(Level.FINE)
  val isInfoEnabled: Boolean get() = logger.isLoggable(Level.INFO)

  private fun log(level: Level, t: Throwable?, message: () -> Any?) {
    if (logger.isLoggable(level)) logger.log(level, message().toString(), t)
  }

  fun trace(message: () -> Any?) = log(Level.FINEST, null, message)
  fun debug(message: () -> Any?) = log(Level.FINE, null, message)
  fun debug(message: String) = log(Level.FINE, null) { message }
  fun info(message: () -> Any?) = log(Level.INFO, null, message)
  fun info(message: String) = log(Level.INFO, null) { message }
  fun warn(message: String) = log(Level.WARNING, null) { message }
  fun warn(t: Throwable?, message: String) = log(Level.WARNING, t) { message }
  fun warn(t: Throwable?, message: () -> Any?) = log(Level.WARNING, t, message)
  fun error(message: () -> Any?) = log(Level.SEVERE, null, message)
  fun error(t: Throwable?) = log(Level.SEVERE, t) { t?.message }
  fun error(t: Throwable?, message: String) = log(Level.SEVERE, t) { message }
  fun error(t: Throwable?, message: () -> Any?) = log(Level.SEVERE, t, message)
}

object KLoggers {
  fun logger(name: String): KLogger = KLogger(Logger.getLogger(name))
  fun logger(kClass: KClass<*>): KLogger = logger(kClass.qualifiedName ?: kClass.toString())
  inline fun <reified T : Any> logger(): KLogger = logger(T::class)
}

inline fun <reified T : Any> logger(): KLogger = KLoggers.logger(T::class)

/** The logger named after the file of the code that asks for it. */
fun logger(source: () -> Unit): KLogger = KLoggers.logger(loggerNameFromSource(source))

/** The name of the class that [source] is declared in. */
fun loggerNameFromSource(source: () -> Unit): String = source.javaClass.name.substringBefore('$')
