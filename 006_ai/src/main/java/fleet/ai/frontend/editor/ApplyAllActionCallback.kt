package fleet.ai.frontend.editor

import fleet.ai.frontend.api.internal.ChatMessageChunk
import fleet.kernel.plugins.PluginScope
import kotlinx.coroutines.launch
import elnovia.model.PerformScope

internal class ApplyAllActionCallback(
  private val pluginScope: PluginScope,
  private val chunks: List<ChatMessageChunk.CodeSnippet>
) : (PerformScope) -> Unit {
  override fun invoke(p1: PerformScope) {
    // Launching lets invoke return at once. Applying runs in pluginScope and ends when that scope
    // is cancelled.
    pluginScope.launch {
      applyAllChunks(chunks, pluginScope)
    }
  }
}
