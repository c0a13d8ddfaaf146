package fleet.ai.frontend.actions

import elnovia.model.ActionId
import elnovia.model.DataKey
import fleet.ai.common.AiChatSnippetAttach
import fleet.ai.frontend.api.AiChatCommand
import fleet.ai.frontend.api.internal.AiAssistantTabEntity
import fleet.ai.frontend.api.internal.AiChatSnippetEntity
import fleet.ai.frontend.api.internal.ChatMessageChunk
import fleet.frontend.notifications.createErrorNotification
import fleet.kernel.plugins.PluginScope
import fleet.util.UID

/** The data the AI actions read from their context. */
object AiDataKeys {
  val aiChatCommand = DataKey<AiChatCommand>("ai.chat.command")
  val aiChatTab = DataKey<AiAssistantTabEntity>("ai.chat.tab")
  val aiSession = DataKey<UID>("ai.session")
  val snippetEntity = DataKey<AiChatSnippetEntity>("ai.snippet.entity")
  val snippetChunk = DataKey<ChatMessageChunk.CodeSnippet>("ai.snippet.chunk")
  val snippetAttach = DataKey<AiChatSnippetAttach>("ai.snippet.attach")
  val fileSearchQuery = DataKey<String>("ai.file.search.query")
  val runConfigName = DataKey<String>("ai.run.config.name")
  val debugRunConfig = DataKey<Boolean>("ai.run.config.debug")
}

/** An AI action's id and its name in menus, with the name it has where it does something else. */
class AiAction(val trigger: ActionId, val name: String, val altName: String = name)

object AiActions {
  val ChatCommand = AiAction(ActionId("ai/chat-command"), "AI Chat Command")
  val GenerateCode = AiAction(ActionId("ai/generate-code"), "Rewrite Code with AI", "Generate Code with AI")
  val GenerateDocumentation = AiAction(ActionId("ai/generate-documentation"), "Generate Documentation with AI")
  val AiProjectCreate = AiAction(ActionId("ai/project-create"), "Create Project")
}

/** Shows the text as an error notification. */
fun PluginScope.notifyError(text: String) = changeAsync { createErrorNotification(text) }
