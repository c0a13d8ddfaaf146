/*
 * Stores a drag-and-drop handler on the AI input overlay entity through the given change scope.
 * Runtime.closure wraps the handler together with the focus requester and input state it captures.
 */
package fleet.ai.frontend.terminal

import androidx.compose.ui.focus.FocusRequester
import com.jetbrains.rhizomedb.ChangeScope
import fleet.frontend.run.impl.terminal.view.TerminalOverlayInputState
import fleet.frontend.ui.layout.window.DndFileAddressesKey
import elnovia.StateCell
import elnovia.impl.Runtime

class SetDndHandler(private val aiInput: AIInputOverlayEntity, private val focusRequester: FocusRequester, private val inputState: StateCell<TerminalOverlayInputState>) : (ChangeScope) -> Unit {
  override fun invoke(change: ChangeScope) {
    // Dropping files onto the overlay types the first file's path into the input
    change.set(aiInput, AIInputOverlayEntity.dndHandlerAttr, Runtime.closure(focusRequester, inputState) scope@{ dndMap ->
      val paths = dndMap[DndFileAddressesKey]
                  ?: return@scope
      // If the drop carries no file addresses, or an empty list, the handler returns and the input
      // is left untouched.
      val address = paths.firstOrNull() ?: return@scope
      focusRequester.requestFocus()
      inputState.update {
        // The path segments are joined with joinToString's default ", " separator, so segments a
        // and b are typed as "a, b".
        it.typeIn(address.path.joinToString())
      }
    })
  }
}
