package fleet.ai.frontend.view

import elnovia.ElnoviaContext
import elnovia.model.ActionId
import elnovia.model.Actions

/** An action the empty chat points out, with the keys that run it. */
data class AiKeystrokePromotion(val name: String, val location: String, val actionId: ActionId) {
  /** The key caps of the action's first shortcut; none when it has no shortcut. */
  fun shortcutKeys(context: ElnoviaContext): List<String> =
    Actions[actionId]?.triggers?.firstOrNull()?.id?.split("+").orEmpty()
}

/** What a chat shows before its first message, and whether and with which hint it takes input. */
data class AiChatEmptyState(
  val title: String,
  val description: String,
  val promotion: List<AiKeystrokePromotion> = emptyList(),
  val inputVisible: Boolean = true,
  val inputHint: (Any) -> String = { "Ask AI Assistant, use @ to mention files and / for commands" },
)
