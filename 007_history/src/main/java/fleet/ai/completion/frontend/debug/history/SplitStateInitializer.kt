/*
 * Builds a split state from the stored part-preserving stretch policy whenever it is invoked.
 */
package fleet.ai.completion.frontend.debug.history

import elnovia.ui.components.split.SplitState
import elnovia.ui.components.split.StretchPolicy

internal class SplitStateInitializer(
  private val splitStretchPolicy: StretchPolicy.PartPreserve
) : Function0<SplitState> {
  override fun invoke(): SplitState = SplitState.fromPolicy(splitStretchPolicy)
}
