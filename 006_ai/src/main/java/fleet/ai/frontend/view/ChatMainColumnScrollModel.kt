/*
 * Returns ScrollState.empty() on every call, as a no-argument function object.
 */
package fleet.ai.frontend.view

import elnovia.ui.core.ScrollState

private object ChatMainColumnScrollModel : () -> ScrollState {
  override fun invoke(): ScrollState = ScrollState.empty()
}
