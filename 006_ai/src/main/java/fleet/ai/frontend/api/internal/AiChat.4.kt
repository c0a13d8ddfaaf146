package fleet.ai.frontend.api.internal

import ai.grazie.model.cloud.exceptions.HTTPStatusException
import com.jetbrains.rhizomedb.entity
import fleet.ai.common.ChatMessageMeta
import fleet.ai.frontend.attachments.AiAttachment
import fleet.ai.frontend.attachments.AiAttachmentSnippet
import fleet.ai.frontend.attachments.generateMessageContext
import fleet.ai.frontend.attachments.generateMessageFromInput
import fleet.ai.frontend.editor.isNetworkConnectionError
import fleet.ai.frontend.toUserVisibleMessage
import fleet.kernel.change
import fleet.kernel.plugins.PluginScope
import fleet.kernel.shared
import fleet.kernel.withEntities
import fleet.util.UID
import fleet.util.async.catching
import kotlinx.coroutines.CoroutineScope

// Finds the last chat message whose content equals the given content and appends the
// context generated from the attachments and snippets to it.
private suspend fun updateLastMessageContent(chat: AiChatEntity, content: String, attachments: List<Pair<AiAttachment, Long>>, snippets: List<Pair<AiAttachmentSnippet, Long>>) {
  // With duplicate contents the latest match wins; no match makes this a no-op.
  val chatMessageEntity = chat.messages()
    .filterIsInstance<ChatMessageEntity>()
    .lastOrNull { it.message.content == content }
    ?: return

  val userMessageInput = generateMessageFromInput(chatMessageEntity.message.content, attachments, snippets)

  val attachmentsList = attachments.map { it.first }
  val snippetsList = snippets.map { it.first }

  val userMessageContext = generateMessageContext(attachmentsList, snippetsList) { progressMessage ->
    change {
      // Progress text is written with a plain change; only the final content below goes through
      // shared.
      chatMessageEntity.updateMessageContentChange(progressMessage)
    }
  }

  // A null context leaves just the input.
  val contentWithContext = userMessageInput + userMessageContext.orEmpty()

  change {
    shared {
      chatMessageEntity.updateMessageChange(contentWithContext)
    }
  }
}

private fun createChatErrorMessage(error: Throwable): ChatMessageMeta.Error {
  // Only HTTP status and network connection errors become an error message; any other throwable is
  // rethrown to the caller.
  val (title, description) = when {
      error is HTTPStatusException -> {
        val errorMessages = error.toUserVisibleMessage()
        errorMessages.title to errorMessages.description
      }
      error.isNetworkConnectionError() -> {
        "Server is unavailable." to "Please check your network settings and try again."
      }
      else -> throw error
    }
  val content = error.toString() + "\n" + error.stackTraceToString()
  return ChatMessageMeta.Error(title, description, content)
}

/**
 * Other message types come back unchanged.
 */
private fun AiChatMessage.updateContent(newContent: String): AiChatMessage =
  when (this) {
    is AiChatSystemMessage -> copy(content = newContent)
    is AiChatUserMessage -> copy(content = newContent)
    is AiChatAssistantMessage -> copy(content = newContent)
    is AiChatFunctionResponseMessage -> copy(content = newContent)
    else -> this
  }

suspend fun createNewVisibleMessage(
  pluginScope: PluginScope,
  parentChat: AiChatEntity,
  messageUid: UID,
  block: suspend CoroutineScope.(visibleMessage: ChatMessageEntity) -> Unit,
) {
  // Reuses an existing message with this UID, so a repeated UID never creates a second entity.
  val chatMessage = entity(ChatMessageEntity.messageUIDAttr, messageUid) ?: change {
    shared {
      AiChatMessageProvider.createMessageChange(parentChat, messageUid)
    }
  }
  try {
    // A failure in the block is stored on the message instead of propagating.
    catching {
      withEntities(parentChat, chatMessage) {
        block(chatMessage)
      }
    }.getOrElse { error ->
      change {
        shared { chatMessage.failureMessageChange(error) }
      }
    }
  } finally {
    // In finally, so the message is marked created whether the block succeeds, fails or is
    // cancelled.
    pluginScope.changeAsync {
      shared { chatMessage.createdMessageChange() }
    }
  }
}
