// Stand-in for the host's editor popups: content shown at an offset of an editor or input, until closed.
package elnovia.ui.components.editor

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.DpOffset
import elnovia.ElnoviaContext
import elnovia.ui.components.PopupFocusPolicy
import elnovia.ui.components.PopupPlace
import fleet.util.openmap.BoundedOpenMap

class EditorPopup(
  val position: Position,
  val editorPopupId: String,
  val editorPopupOwnerId: Any? = null,
  val closeOnUnfocus: PopupFocusPolicy = PopupFocusPolicy.CloseOnUnfocus,
  val place: PopupPlace = PopupPlace.Bottom,
  val bounds: ((ElnoviaContext, DpOffset, BoundedOpenMap<EditorData, Any?>) -> DpOffset)? = null,
  val autoOpenImmediately: Boolean = false,
  val overlayHostKey: Any? = null,
  val onCloseRequested: () -> Boolean = { true },
  private val body: @Composable androidx.compose.foundation.layout.BoxWithConstraintsScope.() -> Unit,
) {
  sealed interface Position {
    data class Offset(val offset: Long) : Position
  }

  @Composable
  fun content() = androidx.compose.foundation.layout.BoxWithConstraints { body() }
}
