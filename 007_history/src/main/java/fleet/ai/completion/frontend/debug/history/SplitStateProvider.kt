/*
 * Returns the split state it was constructed with on every call.
 */
package fleet.ai.completion.frontend.debug.history

import elnovia.ui.components.split.SplitState

internal class SplitStateProvider(private val v: SplitState) : Function0<SplitState> {
  override fun invoke(): SplitState = v
}
