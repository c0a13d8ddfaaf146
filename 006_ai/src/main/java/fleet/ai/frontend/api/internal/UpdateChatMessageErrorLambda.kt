/*
 * Turns a typed error event into Error meta on the visible message.
 */
package fleet.ai.frontend.api.internal

import fleet.ai.common.ChatMessageMeta
import fleet.kernel.SharedChangeScope

internal class UpdateChatMessageErrorLambda(
  private val visibleMessage: ChatMessageEntity,
  private val event: AiStreamEvent,
) : Function1<SharedChangeScope, Unit> {
  override operator fun invoke(sharedChangeScope: SharedChangeScope) {
    // Needs a TypedError event or the cast throws; a null type or message falls back to a default.
    visibleMessage.meta = ChatMessageMeta.Error(
      (event as AiStreamEvent.AiError.TypedError).type ?: "Unexpected Error",
      event.message ?: ""
    )
  }
}
