/*
 * Suspending wrapper whose invoke simply awaits the given request.
 */
package fleet.ai.frontend.api.internal

import kotlinx.coroutines.CoroutineScope

internal class RequestWithProgressInnerLambda(
  private val request: suspend () -> Unit,
) {
  suspend operator fun invoke(scope: CoroutineScope) {
    request.invoke()
  }
}
