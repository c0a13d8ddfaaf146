package fleet.ai.frontend.editor

import elnovia.model.ActionBuilder
import elnovia.model.CommonDataKeys
import elnovia.model.CommonTrigger
import elnovia.model.PerformScope
import elnovia.model.Presenter

/**
 * Right arrow moves focus forward through the toolbar's traversable targets.
 */
internal val ActionBuilder.focusNextAction: Presenter get() {
  shortcut(CommonTrigger.ArrowRight)
  // Only available when there are focus targets to traverse
  required(CommonDataKeys.traversableFocusTargets)
  return callback(PerformScope::focusNextCallback)
}
