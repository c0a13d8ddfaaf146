/*
 * Builds a suspend callback that deletes the given progress overlay entity.
 */
package fleet.ai.frontend.terminal

import fleet.kernel.change

internal fun changeDeleteProgressOverlay(progressOverlayEntity: ProgressOverlayEntity): suspend () -> Unit = {
  change {
    delete(progressOverlayEntity)
  }
}
