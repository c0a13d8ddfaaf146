/*
 * Replaces the message's content with the given text through updateContent, then clears its meta
 * so no progress or error status remains.
 */
package fleet.ai.frontend.api.internal

import fleet.kernel.SharedChangeScope

internal class UpdateLastMessageContentLambda(
  private val message: ChatMessageEntity,
  private val contentWithContext: String,
) : Function1<SharedChangeScope, Unit> {
  override operator fun invoke(sharedChangeScope: SharedChangeScope) {
    message.message = message.message.updateContent(contentWithContext)
    message.meta = null
  }
}
