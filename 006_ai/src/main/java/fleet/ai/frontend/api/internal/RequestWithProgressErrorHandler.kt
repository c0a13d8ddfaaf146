/*
 * Within a shared change, settles the last message's meta after a request ends. A failure becomes
 * Error meta, and success clears a leftover progress marker.
 */
package fleet.ai.frontend.api.internal

import fleet.ai.common.ChatMessageMeta
import fleet.kernel.SharedChangeScope

internal class RequestWithProgressErrorHandler(
  private val error: Throwable?,
  private val lastMessageWithMeta: ChatMetaComponentEntity,
) : Function1<SharedChangeScope, Unit> {
  override operator fun invoke(sharedChangeScope: SharedChangeScope) {
    // A failure is logged, and its message (empty if null) and its full stack trace are shown.
    error?.let { ex ->
      logger.warn(ex, "requestAndCollect failed")
      lastMessageWithMeta.meta = ChatMessageMeta.Error(
        "Unexpected error",
        ex.message ?: "",
        ex.stackTraceToString()
      )
    } ?: run {
      // On success only InProgress meta is cleared; Error or any other meta is kept.
      if (lastMessageWithMeta.meta is ChatMessageMeta.InProgress) {
        lastMessageWithMeta.meta = null
      }
    }
  }
}
