/*
 * Reads the close flag through the column scope. When the flag is set, it clears the popup
 * position, resets the flag to false and returns true. Otherwise it returns false and changes
 * nothing.
 */
package fleet.ai.frontend.attachments

import androidx.compose.foundation.layout.ColumnScope
import elnovia.StateCell
import elnovia.read

class CloseRequestHandler(
  private val columnScope: ColumnScope,
  private val close: StateCell<Boolean>,
  private val positionState: StateCell<AiAttachmentsPopup.Position?>,
) : () -> Boolean {
  override fun invoke() =
    if (columnScope.read(close)) {
      positionState.update(ClearPosition)
      close.update(ResetClose)
      true
    }
    else {
      false
    }
}
