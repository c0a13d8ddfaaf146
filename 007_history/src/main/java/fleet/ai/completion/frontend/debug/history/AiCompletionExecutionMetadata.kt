/*
 * Holds the debug record of one AI completion and the pieces that draw it. The metadata types are
 * plain data: the first suggestion, the one finally shown, and the filter steps run in between,
 * each step with the text ranges it flagged. A durable entity keeps the suggestion tab's split
 * state for one history view. The overview tree and the context lines are rebuilt from the
 * metadata on each call. The raw-request toggle reads and flips a StateCell owned by its caller,
 * and the markup helpers set an editor's highlight intervals.
 */
package fleet.ai.completion.frontend.debug.history

import andel.editor.SimpleEditorState
import andel.intervals.Intervals
import andel.text.Text
import andel.text.TextRange
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import elnovia.ElnoviaContext
import elnovia.StateCell
import elnovia.model.components.editor.MarkupData
import elnovia.ui.components.editor.EditorData
import elnovia.ui.components.editor.EditorModel
import elnovia.ui.components.split.SplitState
import elnovia.ui.components.tree.TreeItem
import fleet.ai.completion.frontend.AiCompletionSuggestion
import fleet.compose.theme.components.UiText
import fleet.frontend.ui.editor.simpleScrollableEditorView
import fleet.kernel.DurableEntityType
import fleet.kernel.plugins.PluginScope

/** What one AI completion went through: the suggestion as first made, the filters it passed, and the one shown. */
data class AiCompletionExecutionMetadata(
  val sessionId: String,
  val initialSuggestion: Suggestion?,
  val finalSuggestion: Suggestion?,
  val filtration: Filtration?,
  val rawRequest: String = "",
) {
  /**
   * Pairs the suggestion with the text that already contains it, so the offsets of its parts index
   * into textWithSuggestion.
   */
  data class Suggestion(val aiCompletionSuggestion: AiCompletionSuggestion, val textWithSuggestion: Text)

  /**
   * The suggestion the filters ran on, its text, and the steps in list order, which is the order
   * the overview tree shows them in. A step with no problematic ranges counts as a step without
   * problems in the context summary.
   */
  data class Filtration(val aiCompletionSuggestion: AiCompletionSuggestion, val textWithSuggestion: Text, val steps: List<Step>) {
    data class Step(val name: String, val problematicRanges: List<TextRange>)
  }
}

/** A suggestion and the text it stands in. */
data class SuggestionPreview(val aiCompletionSuggestion: AiCompletionSuggestion, val textWithSuggestion: Text)

/** A step of the suggestion tab's list: a suggestion shown as it is, or a filter run over it. */
sealed class SuggestionTransformation {
  /**
   * previewBefore is null when there is no suggestion to show; a Filtration always has a preview,
   * plus the step run over it.
   */
  data class NoTransformation(val previewBefore: SuggestionPreview?) : SuggestionTransformation()
  data class Filtration(val previewBefore: SuggestionPreview, val filtrationStep: AiCompletionExecutionMetadata.Filtration.Step) : SuggestionTransformation()
}

/** The history view of one completion; it keeps the suggestion tab's split. */
data class AiCompletionHistoryViewEntity(override val eid: EID) : Entity {
  /**
   * splitStateAttr is optional, so a new entity has no split state until one is stored.
   */
  companion object : DurableEntityType<AiCompletionHistoryViewEntity>(AiCompletionHistoryViewEntity::class, ::AiCompletionHistoryViewEntity) {
    val splitStateAttr = optionalTransient<SplitState>("splitState")
  }

  val splitState: SplitState? by splitStateAttr
}

internal const val SuggestionTabSplitDurableInitKey = "ai completion suggestion tab split"

/**
 * Markup for code, the completion and error ranges; the panel test looks for the completion and
 * error backgrounds in the rendered pixels.
 */
internal object SuggestionTabTextAttributeKeys {
  val code = MarkupData("code", foreground = Color(0xFF202020))
  val completion = MarkupData("completion", background = Color(0xFFC8F0C8))
  val error = MarkupData("error", background = Color(0xFFF8C8C8), underline = true)
}

@Composable
internal fun ElnoviaContext.Spacer(size: Dp) = Spacer(Modifier.height(size))

/** The overview's tree: the session, then each suggestion and filter with its parts. */
internal fun CompletionTreeItem(metadata: AiCompletionExecutionMetadata): TreeItem<String> {
  // Leaves use their text as key, data and search text alike, e.g. "Initial suggestion part 1 at
  // 8: listOf(1, 2" for a part at offset 8.
  fun leaf(key: String) = TreeItem(key = key, data = key, speedSearchText = key)
  fun suggestion(name: String, suggestion: AiCompletionSuggestion?) = TreeItem(
    key = name, data = name, expandable = true, expanded = true, speedSearchText = name,
    children = { suggestion?.parts.orEmpty().mapIndexed { i, (offset, text) -> leaf("$name part ${i + 1} at $offset: $text") } },
  )
  // A null suggestion gives a node with no children, and a null filtration gives no filter leaves;
  // each step gives one leaf such as "Filter Balanced brackets: 1 problem(s)".
  return TreeItem(
    key = "session ${metadata.sessionId}", data = metadata.sessionId, expandable = true, expanded = true, speedSearchText = "Session ${metadata.sessionId}",
    children = {
      listOf(suggestion("Initial suggestion", metadata.initialSuggestion?.aiCompletionSuggestion)) +
      metadata.filtration?.steps.orEmpty().map { leaf("Filter ${it.name}: ${it.problematicRanges.size} problem(s)") } +
      listOf(suggestion("Final suggestion", metadata.finalSuggestion?.aiCompletionSuggestion))
    },
  )
}

/** The completion's context: its session and the outcome of its filters. */
@Composable
internal fun ElnoviaContext.CompletionContext(metadata: AiCompletionExecutionMetadata, pluginScope: PluginScope, windowManager: Any?, entity: AiCompletionHistoryViewEntity) {
  Column {
    UiText("Session: ${metadata.sessionId}")
    val filters = metadata.filtration?.steps.orEmpty()
    // Two steps, one of which flagged a range, give "Filters: 2, with problems: 1".
    UiText("Filters: ${filters.size}, with problems: ${filters.count { it.problematicRanges.isNotEmpty() }}")
    // The summary tells only whether a final suggestion exists, not what it holds.
    UiText(if (metadata.finalSuggestion == null) "No suggestion was shown" else "A suggestion was shown")
  }
}

/** The raw request, shown when the toggle is on. */
@Composable
internal fun ElnoviaContext.rawRequest(metadata: AiCompletionExecutionMetadata, show: StateCell<Boolean>) {
  Column {
    // The click flips the caller's cell, so the shown state lives outside this composable and
    // survives recomposition.
    Box(Modifier.clickable { show.value = !show.value }.padding(2.dp)) {
      UiText(if (show.value) "Hide raw request" else "Show raw request", color = Color(0xFF2060C0))
    }
    if (show.value) UiText(metadata.rawRequest)
  }
}

/** Draws the intervals over the editor's text. */
internal fun ElnoviaContext.markup(editor: SimpleEditorState, intervals: Intervals<Long, MarkupData>) {
  // Replaces the editor's markup wholesale rather than adding to it.
  editor.markup = intervals
}

/** Draws a suggestion step's editor from its data. */
internal class SuggestionStepEditorConsumer(private val model: EditorModel) : @Composable (ElnoviaContext, EditorData) -> Unit {
  @Composable
  override fun invoke(context: ElnoviaContext, data: EditorData) {
    data.editor.markup = data.markup
    context.simpleScrollableEditorView(model.state)
  }
}
