/*
 * Shows the given text as in-progress meta on the message, flagged with persist = true.
 */
package fleet.ai.frontend.api.internal

import fleet.ai.common.ChatMessageMeta
import fleet.kernel.SharedChangeScope

internal class UpdateContentWithContextLambda(
  private val message: ChatMessageEntity,
  private val content: String,
) : Function1<SharedChangeScope, Unit> {
  override operator fun invoke(sharedChangeScope: SharedChangeScope) {
    message.meta = ChatMessageMeta.InProgress(content, persist = true)
  }
}
