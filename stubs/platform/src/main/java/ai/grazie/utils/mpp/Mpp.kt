// Stand-in for the LLM library's resource loading and logging.
package ai.grazie.utils.mpp

import java.io.InputStream
import java.util.logging.Logger

/** Opens a data file that the library ships. */
fun interface RootDataLoader {
  fun open(path: String): InputStream?

  companion object {
    val classPath = RootDataLoader { path -> RootDataLoader::class.java.classLoader.getResourceAsStream(path) }
  }
}

/** Something built from shipped data, such as a tokenizer. */
interface FromResourceProvider<T> {
  suspend fun load(loader: RootDataLoader): T
}

class MPPLogger(private val logger: Logger) {
  fun warning(message: () -> String) = logger.warning(message)
}

object LoggerFactory {
  fun create(name: String): MPPLogger = MPPLogger(Logger.getLogger(name))
}
