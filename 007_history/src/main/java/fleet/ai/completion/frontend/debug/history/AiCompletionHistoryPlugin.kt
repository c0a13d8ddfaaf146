/*
 * Keeps a process-wide map of completion metadata by session id, and registers a view type located
 * by a session id. Opening such a view creates a new history-view entity and a view titled with
 * the session id. The renderer draws the execution panel with the metadata recorded for that id.
 * The lookup runs inside the renderer, so the metadata is read each time the view renders, not
 * once when it is opened.
 */
package fleet.ai.completion.frontend.debug.history

import fleet.frontend.navigation.View
import fleet.frontend.navigation.viewType
import fleet.kernel.change
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.Plugin
import fleet.kernel.plugins.PluginScope
import fleet.navigation.common.api.ViewTypeId
import kotlinx.serialization.builtins.serializer
import java.util.concurrent.ConcurrentHashMap

/** The AI completion executions recorded for debugging, by session id. */
object AiCompletionExecutions {
  /**
   * A concurrent map, so recording and lookups may come from different threads; a second record
   * for the same session replaces the first.
   */
  private val bySession = ConcurrentHashMap<String, AiCompletionExecutionMetadata>()

  fun record(metadata: AiCompletionExecutionMetadata) {
    bySession[metadata.sessionId] = metadata
  }

  /**
   * Null for a session that was never recorded; the panel test expects an empty panel for null
   * metadata.
   */
  operator fun get(sessionId: String): AiCompletionExecutionMetadata? = bySession[sessionId]
}

val AiCompletionHistoryViewTypeId = ViewTypeId<String>("aiCompletionHistory")

/** The debug panel of an AI completion, as a view located by the completion's session id. */
class AiCompletionHistoryPlugin : Plugin<Unit> {
  override val key: Plugin.Key<Unit> = Companion
  companion object : Plugin.Key<Unit>

  override fun ContributionScope.load(pluginScope: PluginScope) {
    viewType(AiCompletionHistoryViewTypeId, String.serializer()) {
      view { _, sessionId ->
        val entity = change { new(AiCompletionHistoryViewEntity) }
        View(entity) {
          header.displayName = "AI completion $sessionId"
          Renderer { context, _ -> context.emit { AiCompletionExecutionPanel(entity, AiCompletionExecutions[sessionId]) } }
        }
      }
    }
  }
}
