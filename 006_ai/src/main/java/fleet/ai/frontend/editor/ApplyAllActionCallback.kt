/*
 * Adds an "apply all" action to a chat message. The presenter collects the message's applyable
 * code snippets and, if there are any, registers a callback. When the action is performed, the
 * callback launches applyAllChunks in the plugin scope.
 */
package fleet.ai.frontend.editor

import fleet.ai.frontend.api.internal.ChatChunkedEntity
import fleet.ai.frontend.api.internal.ChatComponentEntity
import elnovia.model.PresenterScope
import fleet.ai.frontend.api.internal.ChatMessageChunk
import fleet.kernel.plugins.PluginScope
import kotlinx.coroutines.launch
import elnovia.model.PerformScope

internal class ApplyAllActionCallback(
  private val pluginScope: PluginScope,
  private val chunks: List<ChatMessageChunk.CodeSnippet>
) : (PerformScope) -> Unit {
  override fun invoke(scope: PerformScope) {
    // The apply work runs in a coroutine on the plugin scope, so the callback itself returns at
    // once.
    pluginScope.launch {
      applyAllChunks(chunks, pluginScope)
    }
  }
}

internal class ApplyAllPresenter(private val message: ChatComponentEntity,
                                     private val pluginScope: PluginScope) : (PresenterScope) -> Unit {
  override fun invoke(presenterScope: PresenterScope) {
    // A message that is not chunked yields an empty list. An empty result returns early, so no
    // callback is registered.
    val applyableSnippets = ((message as? ChatChunkedEntity)?.chunkedContent ?: emptyList())
                              .filterIsInstance<ChatMessageChunk.CodeSnippet>()
                              .filter { it.isApplyable }
                              .takeIf {
                                it.isNotEmpty()
                              } ?: return
    presenterScope.callback(ApplyAllActionCallback(pluginScope, applyableSnippets))
  }

}
