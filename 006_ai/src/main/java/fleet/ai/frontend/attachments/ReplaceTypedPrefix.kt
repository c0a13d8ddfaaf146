/*
 * Text-input update that edits the editor with ReplaceWithAtMarker, then copies the input data
 * around the resulting editor state.
 */
package fleet.ai.frontend.attachments

import andel.editor.mutate
import elnovia.model.components.TextInputData

class ReplaceTypedPrefix(
  private val position: AiAttachmentsPopup.Position,
  private val endOffset: Long,
) : (TextInputData) -> TextInputData {
  override fun invoke(input: TextInputData) =
    input.copy(input.editor.mutate(ReplaceWithAtMarker(position, endOffset)))
}
