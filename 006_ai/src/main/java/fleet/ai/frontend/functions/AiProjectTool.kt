/*
 * Starts an AI project by opening a new project-type chat in the last focused window. It sends
 * that chat a tab command, then the description as a plain-text request, and logs the entry point
 * with the chat's uid. The same success text is returned whether or not a chat was created.
 */
package fleet.ai.frontend.functions

import fleet.ai.common.MessagePresentation
import fleet.ai.frontend.api.AiChatCommand
import fleet.ai.frontend.api.internal.AiReports
import fleet.ai.frontend.api.internal.navigateAndCreateNewChat
import fleet.frontend.ai.AiProjectEntryPointAction
import fleet.frontend.layout.lastFocusedWindow
import fleet.navigation.frontend.api.AiChatSource
import fleet.navigation.frontend.api.AiChatType

internal suspend fun createProjectImpl(motivation: String, projectDescription: String): String {
  // If no chat is returned, nothing is sent or logged, but success is still reported.
  val newChat = navigateAndCreateNewChat(
      lastFocusedWindow(),
      null,
      source = AiChatSource.AiProject,
      type = AiChatType.AiProject,
    ) ?: return "Successfully started project creation in separate chat."
  // The two commands go through the chat's send channel in this order, and each send may suspend.
  newChat.sendChannel.send(AiChatCommand.AiProjectChatTab)
  newChat.sendChannel.send(
    AiChatCommand.NewRequest(
      userInput = projectDescription,
      attachments = emptyList(),
      snippets = emptyList(),
      presentation = MessagePresentation.Text.Plain(projectDescription),
    )
  )
  AiReports.Project.apply {
    logEntryPoint(
      chat = newChat.chat.uid,
      entryPointAction = AiProjectEntryPointAction.ChatFunction
    )
  }
  return "Successfully started project creation in separate chat."
}
