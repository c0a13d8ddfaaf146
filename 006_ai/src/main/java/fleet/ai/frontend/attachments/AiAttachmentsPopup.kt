package fleet.ai.frontend.attachments

import androidx.compose.runtime.State
import elnovia.StateCell
import elnovia.ui.components.editor.EditorPopup

/** The popup of the chat input: what it shows, and where it was opened and for what. */
class AiAttachmentsPopup(val popupState: State<EditorPopup?>, private val positionState: StateCell<Position?>) {
  /** Opened at [startOffset] of the input for what is typed after it, [prefix]. */
  data class Position(val startOffset: Long, val prefix: String, val type: Type)

  enum class Type { Mention, Command, Vcs }

  fun showMentions(offset: Int, prefix: String) = show(offset, prefix, Type.Mention)

  fun showCommands(offset: Int, prefix: String) = show(offset, prefix, Type.Command)

  /** Shows the mentions, or hides them when they are shown. */
  fun toggleMentions(offset: Int, prefix: String) =
    if (positionState.read()?.type == Type.Mention) hide() else showMentions(offset, prefix)

  fun hide() = positionState.update { null }

  private fun show(offset: Int, prefix: String, type: Type) = positionState.update { Position(offset.toLong(), prefix, type) }
}
