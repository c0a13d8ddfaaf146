/*
 * Sealed popup entries that stand for submenus rather than real attachments. Each entry holds a
 * name, the popup type it belongs to, and an icon. None of them adds anything to the prompt. The
 * name also serves as the key, and there is no inlay text, markdown link or tooltip.
 */
package fleet.ai.frontend.attachments

import fleet.ai.common.PromptContextBuilder
import fleet.ai.common.ext.ellipsise
import fleet.frontend.icons.IconKeys
import elnovia.model.ThemeKey

sealed class AiAttachmentSubmenu(
  val name: String,
  val popupType: AiAttachmentsPopup.Type,
  override val grayText: String,
  override val popupIconKey: ThemeKey<String>,
) : AiAttachment {
  override val popupText: String = name
  /**
   * The key equals the name, so two entries with the same name would share a key.
   */
  override val key: String get() = name
  override val inlayText: String get() = ""
  override val markdownLink: Nothing? get() = null
  override val tooltipText: Nothing? get() = null

  override fun name(): String {
    return name
  }

  /**
   * Choosing a submenu entry leaves the prompt context unchanged.
   */
  override suspend fun appendContext(contextBuilder: PromptContextBuilder) {
    // do nothing
  }

  data object Back : AiAttachmentSubmenu(
    name = "Back",
    popupType = AiAttachmentsPopup.Type.Mention,
    grayText = "",
    popupIconKey = IconKeys.arrowLeft,
  )

  data object Vcs : AiAttachmentSubmenu(
    name = "Git".ellipsise(),
    popupType = AiAttachmentsPopup.Type.Vcs,
    grayText = "",
    popupIconKey = IconKeys.Vcs.vcs,
  )
}
