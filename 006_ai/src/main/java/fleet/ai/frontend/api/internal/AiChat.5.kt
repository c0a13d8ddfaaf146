package fleet.ai.frontend.api.internal

import com.jetbrains.rhizomedb.entities
import fleet.ai.common.ChatMessageMeta
import fleet.ai.frontend.functions.AiToolChunkProducer
import fleet.kernel.change
import fleet.kernel.shared
import fleet.util.UID

suspend fun updateChatMessage(
  event: AiStreamEvent,
  visibleMessage: ChatMessageEntity,
  chat: AiChatEntity,
) {
  // ExceededLimitOfFunctionCalls throws here, so callers must handle it before calling this.
  when (event) {
    is AiStreamEvent.AiMessage -> updateMessageWithNewChunk(event.message, visibleMessage)
    is AiStreamEvent.AiError.TypedError -> change {
      shared {
        typedErrorUpdate(visibleMessage, event)
      }
    }

    is AiStreamEvent.AiError.UnexpectedError -> change {
      shared {
        unexpectedErrorUpdate(visibleMessage, event)
      }
    }

    is AiStreamEvent.AiFunctionEvent.AiFunctionCall -> {
      // The chunk is built before the change transaction opens, so create() runs outside it;
      // functions that are not AiToolChunkProducer pass a null chunk.
      val chunk = (event.function as? AiToolChunkProducer)?.create(event.args)
      change {
        shared {
          functionCallUpdate(event, chat, chunk, visibleMessage)
        }
      }
    }

    is AiStreamEvent.AiFunctionEvent.AiFunctionResponse,
    is AiStreamEvent.AiTaskCall,
      -> change {
      shared {
        responseUpdate(visibleMessage, event, chat)
      }
    }

    is AiStreamEvent.AiError.ExceededLimitOfFunctionCalls ->
      error("Should be handle above")
  }
}

suspend fun updateMessageWithNewChunk(
  chunk: String,
  message: ChatMessageEntity,
  content: suspend (String, ChatMessageEntity) -> Pair<ChatMessageMeta, List<ChatMessageChunk>> = ::buildChunkedMessage,
): ChatMessageEntity {
  // Appends the new piece to the full text so far, e.g. "Hel" + "lo" gives "Hello"; chunks are
  // then rebuilt from that whole text.
  val aiMessage = message.message.updateContent(message.message.content + chunk)
  val (meta, chunkedContent) = content(aiMessage.content, message)
  return change {
    shared {
      chunkUpdate(message, meta, aiMessage, chunkedContent)
    }
  }
}

/**
 * Other message types yield an empty string.
 */
val AiChatMessage.content: String
  get() = when (this) {
    is AiChatSystemMessage -> content
    is AiChatUserMessage -> content
    is AiChatAssistantMessage -> content
    is AiChatFunctionCallMessage -> content
    else -> ""
  }

/**
 * Snippet attachments are left out, and the rest is sorted oldest first.
 */
fun AiChatEntity.messages(): List<ChatComponentEntity> =
  entities(ChatComponentEntity.ParentChatAttr, this)
    .filterNot { it is ChatSnippetAttachmentEntity }
    .sortedBy { it.time }

fun AiChatEntity.lastMessageWithMeta(): ChatMetaComponentEntity? =
  messages().lastOrNull { it is ChatMetaComponentEntity && !it.hidden } as? ChatMetaComponentEntity

fun AiChatEntity.messageByUid(messageUID: UID?): ChatMessageEntity? {
  if (messageUID == null) return null
  // With duplicate UIDs, the latest message by time wins.
  return messages().filterIsInstance<ChatMessageEntity>().lastOrNull { it.messageUID == messageUID }
}

fun AiChatEntity.history(): List<AiChatMessage> =
  messages().filterIsInstance<ChatPayloadComponentEntity>().map { it.message }
