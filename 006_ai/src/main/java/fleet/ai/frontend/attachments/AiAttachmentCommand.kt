/*
 * Wraps an AI chat command as an attachment whose labels all come from the command; it has no
 * icon, tooltip or link and adds nothing to the prompt context.
 */
package fleet.ai.frontend.attachments

import fleet.ai.common.PromptContextBuilder
import fleet.ai.frontend.api.AiChatCommand
import fleet.ai.frontend.api.AiChatCommandWithInlay
import elnovia.model.ThemeKey

class AiAttachmentCommand(
  val command: AiChatCommand,
) : AiAttachment {
  override fun name(): String {
    return inlayText
  }

  override val popupText: String = command.command
  override val popupIconKey: ThemeKey<String>? = null
  /**
   * Only an AiChatCommandWithInlay has inlay text. Reading this for any other command throws
   * IllegalStateException, and name() reads it too, so name() throws in the same case.
   */
  override val inlayText: String get() =
    when (command) {
      is AiChatCommandWithInlay -> {
        command.inlayText
      }
      else -> error("Should not be rendered as inlay")
    }

  override val tooltipText: String? get() = null

  override val key: AiChatCommand = command

  override val markdownLink: Nothing? = null

  /**
   * This is the command's display name, not the command text used for the popup.
   */
  override val grayText: String = command.displayName

  /**
   * Contributes nothing here: a command's prompt goes into the context as a forced rule.
   */
  override suspend fun appendContext(contextBuilder: PromptContextBuilder) {
  }
}
