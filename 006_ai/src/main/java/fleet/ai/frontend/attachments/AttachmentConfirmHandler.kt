/*
 * Acts on a confirmed popup entry according to its kind. A submenu keeps the popup open at the
 * same start offset with the submenu's type, and rewrites the typed text to "@". A command
 * carrying an inlay, or any non-command attachment, is inserted as an inlay over the typed range.
 * Any other command clears the input and triggers the chat command action. Every branch except the
 * submenu then sets the close flag to true.
 */
package fleet.ai.frontend.attachments

import fleet.ai.frontend.AiActions
import fleet.ai.frontend.actions.AiDataKeys
import fleet.ai.frontend.api.AiChatCommandWithInlay
import elnovia.StateCell
import elnovia.model.components.TextInputData
import elnovia.model.performAction
import elnovia.ui.events.HandlerScope

class AttachmentConfirmHandler(
  private val positionState: StateCell<AiAttachmentsPopup.Position?>,
  private val position: AiAttachmentsPopup.Position,
  private val textInputState: StateCell<TextInputData>,
  private val close: StateCell<Boolean>,
) : (HandlerScope, AiAttachment) -> Unit {
  override fun invoke(scope: HandlerScope, inlay: AiAttachment) =
    when {
      inlay is AiAttachmentSubmenu -> {
        positionState.update(SubmenuPositionUpdate(position, inlay))
        // For start 5 and prefix "ab" this is 7, so ReplaceWithAtMarker replaces the range 5 to 8.
        val endOffset = position.startOffset + position.prefix.length
        textInputState.update(ReplaceTypedPrefix(position, endOffset))
      }

      inlay is AiAttachmentCommand && inlay.command is AiChatCommandWithInlay -> {
        insertInlays(
          textInputState,
          (position.startOffset
           ..
           (position.startOffset + position.prefix.length)) to
          inlay
        )
        close.update(CloseAfterChatInlay)
      }

      inlay is AiAttachmentCommand -> {
        textInputState.update(ClearTextInput)

        performAction(
          scope.actionContext.put(AiDataKeys.aiChatCommand, inlay.command),
          AiActions.ChatCommand.trigger
        )

        close.update(CloseAfterCommand)
      }

      else -> {
        insertInlays(
          textInputState,
          (position.startOffset
           ..
           (position.startOffset + position.prefix.length)) to
          inlay
        )
        close.update(CloseAfterInlay)
      }
    }
}
