package fleet.ai.frontend

import elnovia.model.ActionId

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
