/*
 * Turns a chat code snippet into a presenter callback that, once fired, launches applyAll for the
 * snippet's file in the plugin scope.
 */
package fleet.ai.frontend.editor

import fleet.ai.frontend.api.internal.ChatMessageChunk
import fleet.ai.frontend.settings.aiApplierEnabled
import fleet.kernel.plugins.PluginScope

import kotlinx.coroutines.launch

import elnovia.model.PresenterScope
import elnovia.model.Requirement

internal class ApplySnippetActionCallback(
  private val snippetChunkReq: Requirement<ChatMessageChunk.CodeSnippet>,
  private val pluginScope: PluginScope,
) : (PresenterScope) -> Unit {
  override fun invoke(presenterScope: PresenterScope) {
    val snippet = presenterScope.getValue(snippetChunkReq)
    // Snippets with no file address, or a disabled applier, register no callback at all.
    val fileAddress = snippet.fileAddress ?: return
    if (!aiApplierEnabled()) return
    presenterScope.callback {
      pluginScope.launch {
        applyAll(fileAddress, pluginScope, snippet)
      }
    }
  }
}
