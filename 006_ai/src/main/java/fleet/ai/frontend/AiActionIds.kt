package fleet.ai.frontend

import elnovia.model.ActionBuilder
import elnovia.model.ActionId
import elnovia.model.PresenterScope
import fleet.frontend.icons.IconKeys

/** The ids of the AI assistant's own actions. */
object AiActionIds {
  val applyToFile = ActionId("ai/apply-to-file")
  val close = ActionId("ai/close")
  val copySnippet = ActionId("ai/copy-snippet")
  val newFileFromSnippet = ActionId("ai/new-file-from-snippet")
  val openFileBySearchQuery = ActionId("ai/open-file-by-search-query")
  val openFileFromSnippet = ActionId("ai/open-file-from-snippet")
  val pasteToTerminal = ActionId("ai/paste-to-terminal")
  val recentChats = ActionId("ai/recent-chats")
  val runByConfigName = ActionId("ai/run-by-config-name")
  val runShellScriptInTerminal = ActionId("ai/run-shell-script-in-terminal")
  val toggleAttachmentsPopup = ActionId("ai/toggle-attachments-popup")
}

/** An AI action's id and its name in menus, with the name it has where it does something else. */
class AiAction(val trigger: ActionId, val name: String, val altName: String = name)

object AiActions {
  val ChatCommand = AiAction(ActionId("ai/chat-command"), "AI Chat Command")
  val GenerateCode = AiAction(ActionId("ai/generate-code"), "Rewrite Code with AI", "Generate Code with AI")
  val GenerateDocumentation = AiAction(ActionId("ai/generate-documentation"), "Generate Documentation with AI")
  val AiProjectCreate = AiAction(ActionId("ai/project-create"), "Create Project")
}

/** Marks the action as one of the AI assistant's in menus. */
fun PresenterScope.aiActionPresentation() {
  icon = IconKeys.Ai.assistant
}

/** Names the action [title] and marks it as one of the AI assistant's. */
fun aiActionPresentation(builder: ActionBuilder, title: String) {
  builder.name = title
  builder.flags += "ai"
}
