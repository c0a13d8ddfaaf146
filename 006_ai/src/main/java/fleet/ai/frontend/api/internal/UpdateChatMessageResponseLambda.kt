/*
 * Records a function response or a task call as a hidden chat message, then puts the visible
 * message back into a generating state. Any other event stops with an error.
 */
package fleet.ai.frontend.api.internal

import fleet.ai.common.ChatMessageMeta
import fleet.ai.common.ext.ellipsise
import fleet.kernel.SharedChangeScope
import fleet.util.UID

internal class UpdateChatMessageResponseLambda(
  private val visibleMessage: ChatMessageEntity,
  private val event: AiStreamEvent,
  private val chat: AiChatEntity,
) : Function1<SharedChangeScope, Unit> {
  override operator fun invoke(sharedChangeScope: SharedChangeScope) {
    // The last chunk is read before any change, so the check below sees the chunk that was last on
    // entry.
    val content = visibleMessage.chunkedContent?.lastOrNull()
    val message = when (event) {
      is AiStreamEvent.AiFunctionEvent.AiFunctionResponse -> AiChatFunctionResponseMessage(
        event.function.name,
        event.resultOrError
      )

      is AiStreamEvent.AiTaskCall ->
        AiChatTaskMessage(
          id = event.id,
          parameters = event.parameters
        )

      else -> error("Unexpected event: $event")
    }
    // Added as a hidden entry with a fresh random UID.
    sharedChangeScope.ChatMessageEntity(message, null, chat, UID.random(), hidden = true)
    visibleMessage.meta = ChatMessageMeta.InProgress("Generating answer".ellipsise())
    // A trailing PersistentProgress chunk is swapped for a copy with persistOnMessageUpdate set,
    // so it is kept on later message updates.
    if (content is ChatMessageChunk.Function.PersistentProgress)
      visibleMessage.replaceLastChunk(content, content.copy(persistOnMessageUpdate = true))
  }
}
