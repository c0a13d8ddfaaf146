/*
 * Suspending action that removes the progress overlay by running DeleteProgressOverlayChange
 * through change.
 */
package fleet.ai.frontend.terminal

import fleet.kernel.change

internal class DeleteProgressOverlaySaga(private val progressOverlayEntity: ProgressOverlayEntity) : suspend () -> Unit {
  override suspend fun invoke() {
    change(DeleteProgressOverlayChange(progressOverlayEntity))
  }
}
