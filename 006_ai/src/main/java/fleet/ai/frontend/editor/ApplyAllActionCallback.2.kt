package fleet.ai.frontend.editor

import fleet.ai.frontend.api.internal.ChatChunkedEntity
import fleet.ai.frontend.api.internal.ChatComponentEntity
import fleet.ai.frontend.api.internal.ChatMessageChunk
import fleet.kernel.plugins.PluginScope

import elnovia.model.PresenterScope

private class ApplyAllActionCallback(private val message: ChatComponentEntity,
                                     private val pluginScope: PluginScope) : (PresenterScope) -> Unit {
  override fun invoke(presenterScope: PresenterScope) {
    // Messages that are not ChatChunkedEntity contribute no chunks; only applyable code snippets
    // are kept, and with none the action returns without scheduling a callback.
    val applyableSnippets = ((message as? ChatChunkedEntity)?.chunkedContent ?: emptyList())
                              .filterIsInstance<ChatMessageChunk.CodeSnippet>()
                              .filter { it.isApplyable() }
                              .takeIf {
                                it.isNotEmpty()
                              } ?: return
    presenterScope.callback(ApplyAllChunksCallback(pluginScope, applyableSnippets))
  }

}
