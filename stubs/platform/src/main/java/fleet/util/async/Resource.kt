// Stand-in for the host's async helpers: resources with scoped use, and failures caught as results.
package fleet.util.async

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlin.coroutines.cancellation.CancellationException

/** Shows that a resource's consumer ran. */
class Consumed internal constructor()

/** A value that is acquired, handed to one consumer, then released by [body]. */
class Resource<T>(private val body: suspend CoroutineScope.(consumer: suspend (T) -> Consumed) -> Consumed) {
  @Suppress("UNCHECKED_CAST")
  suspend fun <R> use(block: suspend CoroutineScope.(T) -> R): R = coroutineScope {
    var result: Any? = null
    body { value -> result = block(value); Consumed() }
    result as R
  }
}

fun <T> resource(body: suspend CoroutineScope.(consumer: suspend (T) -> Consumed) -> Consumed): Resource<T> = Resource(body)

/** The block's value, or its failure; cancellation is not caught. */
suspend fun <T> catching(block: suspend () -> T): Result<T> = try {
  Result.success(block())
} catch (e: CancellationException) {
  throw e
} catch (e: Throwable) {
  Result.failure(e)
}
