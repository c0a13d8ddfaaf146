package fleet.ai.frontend.api.internal

import ai.grazie.code.agents.AiAgentState
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.entities
import fleet.ai.frontend.api.defaultChatType
import fleet.common.ai.AiFeatureToggle
import fleet.common.ai.AiProject
import fleet.frontend.layout.ShowOpts
import fleet.frontend.layout.TabGroupEntity
import fleet.frontend.layout.WindowEntity
import fleet.frontend.navigation.navigate
import fleet.kernel.change
import fleet.kernel.shared
import fleet.navigation.frontend.api.AiChatLocation
import fleet.navigation.frontend.api.AiChatSource
import fleet.navigation.frontend.api.AiChatType
import fleet.navigation.frontend.api.aiChatViewType
import fleet.util.channels.channels

/*
 * Part of the AI chat API internals: helpers that read chat history and attachments,
 * delete history, build message options, create the assistant tab entities and open a new chat.
 */

internal fun AiChatEntity.historyByCurrentThread(): List<AiChatMessage> {
  val thread = currentThread
  return messages()
    .filterIsInstance<ChatPayloadComponentEntity>()
    .filter { it.thread == thread }
    .map { it.message }
}

/**
 * Snippets are sorted oldest first by time.
 */
internal fun AiChatEntity.attachedSnippets(): List<ChatSnippetAttachmentEntity> =
  entities(ChatComponentEntity.parentChatAttr, this)
    .filterIsInstance<ChatSnippetAttachmentEntity>()
    .sortedBy { it.time }

private suspend fun AiChatEntity.deleteHistoryUntil(entity: ChatComponentEntity, inclusive: Boolean = true) {
  change {
    // Scanning from the end, this collects every message after the entity. If the entity is not
    // among the messages, every message is deleted.
    messages().takeLastWhile { it != entity }.forEach { delete(it) }
    if (inclusive) {
      delete(entity)
    }
  }
}

private fun createOptions(
  state: AiAgentState<AiProject>,
  waitingForResponse: () -> Boolean,
  allowRegenerateButton: Boolean? = null,
  secondaryText: String? = null): ChatMessageChunk.ProjectTemplateChunk.Options {
  val completed = state is AiAgentState.Completed<*>
  // A null allowRegenerateButton falls back to allowing regenerate on completed or error states.
  return ChatMessageChunk.ProjectTemplateChunk.Options(
    useAction = completed,
    projectLoading = state is AiAgentState.InProgress<*>,
    addToChat = completed,
    allowRegenerate = allowRegenerateButton ?: (state is AiAgentState.Completed || state is AiAgentState.Error),
    saveToLocal = completed,
    saveToGlobal = completed,
    text = when {
      // A non-blank secondary text takes precedence over the generation-stopped label.
      !secondaryText.isNullOrBlank() -> secondaryText
      state is AiAgentState.InProgress<*> && !waitingForResponse() -> "Generation stopped"
      else -> ""
    }
  )
}

fun ChangeScope.createAiAssistantTabEntity(chat: AiChatEntity): AiAssistantTabEntity {
  // The event channel buffers up to 1024 user events.
  val (sendChannel, receiveChannel) = channels<UserEventType>(1024)
  // The shared tab entity is created in the shared scope, while the tab itself stays local. Both
  // reference the same chat.
  val sharedTab = shared {
    new(AiAssistantSharedTabEntity) {
      AiAssistantSharedTabEntity.chatAttr set chat
    }
  }
  val tab = new(AiAssistantTabEntity) {
    AiAssistantTabEntity.chat set chat
    AiAssistantTabEntity.sharedTab set sharedTab
    AiAssistantTabEntity.sendChannel set sendChannel
    AiAssistantTabEntity.receiveChannel set receiveChannel
    // A chat without a type gets the default chat type.
    AiAssistantTabEntity.chatType set (chat.type ?: defaultChatType())
    AiAssistantTabEntity.historyLength set 15
    AiAssistantTabEntity.showThreadsList set false
  }
  return tab
}

/**
 * Returns null when navigation yields no entity or an entity of another kind.
 */
suspend fun navigateAndCreateNewChat(
  window: WindowEntity,
  targetTabGroup: TabGroupEntity?,
  source: AiChatSource,
  type: AiChatType): AiAssistantTabEntity? =
  (aiChatViewType.navigate(
    location = AiChatLocation(null, source, type),
    ShowOpts(targetTabGroup = targetTabGroup, targetWindow = window)))
    ?.userEntity as? AiAssistantTabEntity

internal fun AiFeatureToggle.handleChatCommandString() = "`$key`\n$description"
