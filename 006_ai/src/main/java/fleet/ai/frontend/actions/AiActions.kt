package fleet.ai.frontend.actions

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

/** Shows the text as an error notification. */
fun PluginScope.notifyError(text: String) = changeAsync { createErrorNotification(text) }
