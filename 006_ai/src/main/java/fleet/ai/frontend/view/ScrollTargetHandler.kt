/*
 * Reads the command cell through the column scope, scrolls exactly to the target, and hands
 * ScrollToEndAction the same cell. That action sets the cell back to null, so a command is used up
 * once its scroll finishes.
 */
package fleet.ai.frontend.view

import androidx.compose.runtime.Composable

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.ui.platform.LocalDensity

import fleet.compose.theme.components.ScrollTarget

import elnovia.StateCell
import elnovia.read
import elnovia.model.components.ScrollKind
import elnovia.ui.core.scrollTo

// Scrolls to the target while a scroll-to-the-end command is pending.
internal class ScrollTargetHandler(val column: ColumnScope, val scrollToTheEndCommand: StateCell<Unit?>) : @Composable (ScrollTarget) -> Unit {
  @Composable override fun invoke(target: ScrollTarget) {
    // A null value means no command is pending, so nothing scrolls.
    column.read(scrollToTheEndCommand)?.let {
      with(column) {
        // Because the finish callback resets the cell, later passes skip the scroll until a new
        // command is set.
        scrollTo(
          target = target,
          density = LocalDensity.current,
          kind = ScrollKind.Exact,
          onScrollFinished = ScrollToEndAction(scrollToTheEndCommand),
        )
      }
    }
  }
}
