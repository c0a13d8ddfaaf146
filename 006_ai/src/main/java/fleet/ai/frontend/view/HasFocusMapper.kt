/*
 * Ignores its argument and returns the captured FocusState's hasFocus instead.
 */
package fleet.ai.frontend.view

import androidx.compose.ui.focus.FocusState

internal class HasFocusMapper(
  private val focus: FocusState,
) : (Boolean) -> Boolean {
  override fun invoke(focused: Boolean): Boolean {
    return focus.hasFocus
  }
}
