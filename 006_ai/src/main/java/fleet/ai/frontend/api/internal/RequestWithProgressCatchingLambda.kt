/*
 * Runs the request through the inner lambda inside catching, so the outcome comes back as a
 * Result<Unit>.
 */
package fleet.ai.frontend.api.internal

import fleet.util.async.catching
import kotlinx.coroutines.CoroutineScope

internal class RequestWithProgressCatchingLambda(
  private val request: suspend () -> Unit,
) {
  suspend operator fun invoke(scope: CoroutineScope): Result<Unit> {
    return catching {
      RequestWithProgressInnerLambda(
        request = request,
      ).invoke(scope)
    }
  }
}
