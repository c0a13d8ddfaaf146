package fleet.ai.frontend.api.internal

import fleet.ai.common.ChatMessageMeta
import fleet.ai.common.ext.ellipsise
import fleet.kernel.SharedChangeScope
import fleet.util.UID

internal class UpdateChatMessageFunctionCallLambda(
  private val event: AiStreamEvent,
  private val chat: AiChatEntity,
  private val chunk: ChatMessageChunk?,
  private val visibleMessage: ChatMessageEntity,
) : Function1<SharedChangeScope, Unit> {
  override operator fun invoke(sharedChangeScope: SharedChangeScope) {
    val functionCall = event as AiStreamEvent.AiFunctionEvent.AiFunctionCall
    // Records the call as a separate message, hidden from the view, with a random UID; args are stored
    // through toString.
    sharedChangeScope.ChatMessageEntity(
      AiChatFunctionCallMessage(functionCall.function.name, functionCall.args.toString()),
      null,
      chat,
      UID.random(),
      hidden = true
    )
    // With a chunk, the chunk is appended; without one, a "Fetching context" progress meta is
    // shown instead.
    chunk?.let { visibleMessage.addChunk(it) } ?: run {
      visibleMessage.meta = ChatMessageMeta.InProgress("Fetching context".ellipsise())
    }
  }
}
