/*
 * Shows an unexpected error event as Error meta on the visible message, titled "Unexpected Error".
 */
package fleet.ai.frontend.api.internal

import fleet.ai.common.ChatMessageMeta
import fleet.kernel.SharedChangeScope

internal class UpdateChatMessageUnexpectedErrorLambda(
  private val visibleMessage: ChatMessageEntity,
  private val event: AiStreamEvent,
) : Function1<SharedChangeScope, Unit> {
  override operator fun invoke(sharedChangeScope: SharedChangeScope) {
    // Any other event type fails the cast.
    visibleMessage.meta = ChatMessageMeta.Error("Unexpected Error", (event as AiStreamEvent.AiError.UnexpectedError).message)
  }
}
