/*
 * Merges snippets into an editor under a progress indicator. Cancel-on-edit handling is installed
 * first, the merge is attempted with retries, and the progress ends however the merge finishes.
 */
package fleet.ai.frontend.editor

import fleet.ai.frontend.api.internal.ChatMessageChunk
import fleet.common.SimpleProgressProvider
import fleet.common.document.EditorEntity
import fleet.frontend.editor.EditorLayoutEntity
import fleet.kernel.plugins.PluginScope
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.applyAllWithProgress(
  editorLayout: EditorLayoutEntity,
  progressProvider: SimpleProgressProvider,
  pluginScope: PluginScope,
  editor: EditorEntity,
  undo: AiUndoGroupKey,
  chunks: Array<out ChatMessageChunk.CodeSnippet>
) {
  // Installed before merging so that it covers the whole merge.
  installCancelProgressOnEdit(editorLayout, progressProvider)
  try {
    mergeChangesFromSnippetWithRetries(pluginScope, editor, undo, chunks.toList())
  } finally {
    // Ends the progress once merging returns, fails or is cancelled.
    progressProvider.cancelProgress()
  }
}
