/*
 * Builds the next popup position at the same start offset, with an empty prefix and the submenu's
 * popup type, ignoring the current position. The inlay must be a submenu, or the cast throws.
 */
package fleet.ai.frontend.attachments

class SubmenuPositionUpdate(
  private val position: AiAttachmentsPopup.Position,
  private val inlay: AiAttachment,
) : (AiAttachmentsPopup.Position?) -> AiAttachmentsPopup.Position {
  override fun invoke(current: AiAttachmentsPopup.Position?) =
    AiAttachmentsPopup.Position(
      position.startOffset,
      "",
      (inlay as AiAttachmentSubmenu).popupType
    )
}
