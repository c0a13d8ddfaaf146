/*
 * Binds ArrowLeft to focusPrevCallback, mirroring focusNextAction, which uses ArrowRight.
 */
package fleet.ai.frontend.editor

import elnovia.model.ActionBuilder
import elnovia.model.CommonDataKeys
import elnovia.model.CommonTrigger
import elnovia.model.PerformScope
import elnovia.model.Presenter

internal val ActionBuilder.focusPrevAction: Presenter get() {
  shortcut(CommonTrigger.ArrowLeft)
  // Unavailable when no traversable focus targets exist.
  required(CommonDataKeys.traversableFocusTargets)
  return callback(PerformScope::focusPrevCallback)
}
