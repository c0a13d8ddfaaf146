/*
 * A suspending close callback that runs the closing policy's close function and returns its
 * closing result.
 */
package fleet.imageviewer.frontend

import fleet.frontend.navigation.ViewClosingPolicy
import fleet.frontend.navigation.ViewClosingResult

internal class ViewCloseHandler(private val closingPolicy: ViewClosingPolicy) : suspend () -> ViewClosingResult {
  override suspend fun invoke(): ViewClosingResult = closingPolicy.closeFn()
}
