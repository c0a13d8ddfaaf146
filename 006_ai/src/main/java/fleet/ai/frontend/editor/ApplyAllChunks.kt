/*
 * Groups snippets by target file and applies each group in one applyAll call, skipping snippets
 * without an address.
 */
package fleet.ai.frontend.editor

import fleet.ai.frontend.api.internal.ChatMessageChunk
import fleet.kernel.plugins.PluginScope

internal suspend fun applyAllChunks(
  chunks: List<ChatMessageChunk.CodeSnippet>,
  pluginScope: PluginScope,
) {
  chunks
    .groupBy { it.fileAddress }
    .forEach { (fileAddress, chunks) ->
      if (fileAddress == null) {
        return@forEach
      }
      applyAll(fileAddress, pluginScope, *chunks.toTypedArray())
    }
}
