/*
 * Renders a debug panel for one recorded AI completion execution as a row of tabs built by
 * slimTab, with the Overview tab selected first. The Suggestion tab splits horizontally into a
 * list of steps on the left and a read-only editor preview on the right. The two sides share one
 * StateCell, keyed by the session id: list selection writes it and suggestionStepPreview reads it.
 * The preview picks the text and markup intervals for the chosen step (code, completion parts and,
 * for filters, problematic ranges). It then scrolls to the first line worth seeing.
 */
package fleet.ai.completion.frontend.debug.history

import andel.editor.SimpleEditorState
import andel.editor.simpleEditor
import andel.intervals.Interval
import andel.intervals.Intervals
import andel.text.Text

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import fleet.ai.completion.frontend.getPartsRanges
import fleet.compose.theme.components.UiText
import fleet.frontend.LocalPluginScope
import fleet.frontend.ui.db.durableState
import fleet.frontend.ui.db.stateWithDurableInit
import fleet.frontend.ui.editor.simpleScrollableEditorView

import elnovia.ElnoviaContext
import elnovia.StateCell
import elnovia.set
import elnovia.state
import elnovia.model.components.editor.MarkupData
import elnovia.ui.withModifier
import elnovia.ui.components.scroll
import elnovia.ui.components.editor.editorLineHeight
import elnovia.ui.components.list.ListItem
import elnovia.ui.components.list.ListModel
import elnovia.ui.components.list.ListViewState
import elnovia.ui.components.list.listModel
import elnovia.ui.components.list.listView
import elnovia.ui.components.split.SplitDirection
import elnovia.ui.components.split.SplitPart
import elnovia.ui.components.split.SplitState
import elnovia.ui.components.split.StretchPolicy
import elnovia.ui.components.split.splitView
import elnovia.ui.components.tabs.Tab
import elnovia.ui.components.tabs.tabs
import elnovia.ui.components.tree.TreeState
import elnovia.ui.components.tree.treeModel
import elnovia.ui.components.tree.treeView
import elnovia.ui.core.ScrollDirection
import elnovia.ui.core.ScrollState
import elnovia.ui.core.boundary
import elnovia.ui.loop.LocalWindowManager

import kotlin.math.min

@Composable
fun ElnoviaContext.AiCompletionExecutionPanel(
  entity: AiCompletionHistoryViewEntity,
  metadata: AiCompletionExecutionMetadata?,
) {
  // A null metadata renders nothing at all, not even an empty tab strip.
  when (metadata) {
    null -> return
    else -> {
      val overviewSlim = slimTab("Overview") {
        overviewTab(entity, metadata)
      }

      val contextSlim = slimTab("Context", dimmed = true) {
        contextTab(entity, metadata)
      }

      val suggestionSlim = slimTab("Suggestion") {
        suggestionTab(entity, metadata)
      }

      val timingSlim = slimTab("Timing", dimmed = true) {
        timingTab(entity, metadata)
      }

      val eventsSlim = slimTab("Events", dimmed = true) {
        eventsTab(entity, metadata)
      }
      val tabs = listOf(overviewSlim, contextSlim, suggestionSlim, timingSlim, eventsSlim)
      // The selected tab is tracked by key, and slimTab uses the tab name as the key, so the
      // initial value is "Overview"; two tabs with the same name would share one key.
      val selectedTabState = state { tabs.first().key }
      tabs(
        tabs = tabs,
        selectedTab = selectedTabState,
        onClose = { _, _, _, _ -> },
      )
    }
  }
}

/**
 * Builds a tab whose key and label are both the given name; dimmed tabs draw the label in gray,
 * the others in the default color.
 */
private fun slimTab(name: String, dimmed: Boolean = false, content: @Composable ElnoviaContext.() -> Unit): Tab<String> =
  Tab(
    key = name,
    label = { _, _, _ ->
      UiText(name, color = if (dimmed) Color.Gray else Color.Unspecified)
    },
    content = content,
  )

@Composable
private fun ElnoviaContext.overviewTab(entity: AiCompletionHistoryViewEntity, metadata: AiCompletionExecutionMetadata) {
  val pluginScope = getCurrent(LocalPluginScope)
  val windowManager = getCurrent(LocalWindowManager)

  // The root item is made unselectable, and the tree's state lives in durableState under this
  // entity and a fixed string, not in plain local state.
  val model = run {
    val root = CompletionTreeItem(metadata).copy(selectable = false)
    val treeState = durableState(
      entity,
      "completion context history state",
      initialValue = { TreeState() }
    )
    treeModel(root, state = treeState)
  }
  // The flag starts false and is handed to rawRequest together with the metadata.
  val showRawRequest = state { false }
  scroll(
    direction = ScrollDirection.VERTICAL,
  ) {
    Column(modifier = PADDING) {
      CompletionContext(metadata, pluginScope, windowManager, entity)
      Spacer(16.dp)
      treeView(model)
      Spacer(16.dp)
      rawRequest(metadata, showRawRequest)
    }
  }
}

private val PADDING = Modifier.padding(horizontal = 8.dp, vertical = 8.dp)

@Composable
private fun ElnoviaContext.nonscrollableEditorWithLineNumbersView(editorState: StateCell<SimpleEditorState>) {
  val editorLineHeight = editorLineHeight()
  // Sizes the editor to fit every line plus 24dp, for example 10 lines at 20dp give 224dp, so the
  // editor never needs its own scrolling and the enclosing scroll container moves it instead.
  val preferredEditorHeight: Dp = editorLineHeight * editorState.read().editorLayout.linesCache.linesCount().toInt() + 24.dp
  withModifier(Modifier.height(preferredEditorHeight)) {
    simpleScrollableEditorView(
      editorState = editorState,
    )
  }
}

@Composable
private fun ElnoviaContext.contextTab(
  entity: AiCompletionHistoryViewEntity,
  metadata: AiCompletionExecutionMetadata,
) {
  UiText("TODO")
}

@Composable
private fun ElnoviaContext.suggestionTab(entity: AiCompletionHistoryViewEntity, metadata: AiCompletionExecutionMetadata) {
  // The same policy object is used both to create the initial SplitState and to configure
  // splitView, with snapping disabled.
  val splitStretchPolicy =
    StretchPolicy.PartPreserve(SplitPart.FIRST, 360.dp, 120.dp, StretchPolicy.Snap.Disabled)
  // A fresh SplitState is the fallback; the durable initializer prefers the split state stored on
  // the entity when it is non-null.
  val splitState = stateWithDurableInit(SuggestionTabSplitDurableInitKey,
    init = {
      SplitState(splitStretchPolicy)
    },
    durableInit = { _, initial ->
      entity.splitState ?: initial
    })
  // Keyed by the session id, so showing another session starts again with nothing selected.
  val selectedTransformationState = state<SuggestionTransformation?>(metadata.sessionId) { null }
  splitView(
    direction = SplitDirection.HORIZONTAL,
    stretchPolicy = splitStretchPolicy,
    initialState = splitState,
  ) { part ->
    when (part) {
      SplitPart.FIRST -> suggestionStepsList(selectedTransformationState, metadata)
      else -> suggestionStepPreview(selectedTransformationState)
    }
  }
}

@Composable
internal fun ElnoviaContext.suggestionStepsList(
  selectedTransformationState: StateCell<SuggestionTransformation?>,
  metadata: AiCompletionExecutionMetadata,
) {
  // Each pair holds an optional section header and a list model; a null header means the list is
  // drawn without a title.
  val models = buildList<Pair<String?, ListModel<SuggestionTransformation>>> {
    val initialSuggestionPreview = when (val initialSuggestion = metadata.initialSuggestion) {
      null -> null
      else -> SuggestionPreview(initialSuggestion.aiCompletionSuggestion, initialSuggestion.textWithSuggestion)
    }
    val model = listModel(
      items = listOf(suggestionPreviewListItem("Initial suggestion", initialSuggestionPreview)),
      selectionModel = state(metadata.sessionId) { ListViewState() }
    )
    add(null to model)
    metadata.filtration?.let { filtration ->
      val lastTextWithSuggestion = SuggestionPreview(filtration.aiCompletionSuggestion, filtration.textWithSuggestion)
      val model = listModel(
        items = filtration.steps.map { filterListItem(it, lastTextWithSuggestion) },
        selectionModel = state(metadata.sessionId) { ListViewState() }
      )
      add("Filters" to model)
    }
    // Without an initial suggestion the final-suggestion list is left out, while the filters
    // section is still added if present.
    if (initialSuggestionPreview == null) return@buildList
    val finalSuggestionPreview = when (val finalSuggestion = metadata.finalSuggestion) {
      null -> null
      else -> SuggestionPreview(finalSuggestion.aiCompletionSuggestion, finalSuggestion.textWithSuggestion)
    }
    val modelFinal = listModel(
      items = listOf(suggestionPreviewListItem("Final suggestion", finalSuggestionPreview)),
      selectionModel = state(metadata.sessionId) { ListViewState() }
    )
    add(null to modelFinal)
  }

  // Selecting an item in one list drops the cursor in all the other lists
  val singleSelectionModels = buildList {
    // Each model is copied with an onSelect that clears the cursor of every other list, so only
    // one list shows a selection. single() throws unless exactly one item is selected.
    models.forEachIndexed { i, (key, model) ->
      val others = models.toMutableList()
      others.removeAt(i)
      add(
        key to model.copy(
          onSelect = { selected ->
            others.forEach { it.second.invalidateCursor() }
            selectedTransformationState.set(selected.single())
          }
        )
      )
    }
  }
  scroll(
    direction = ScrollDirection.VERTICAL,
  ) {
    Column(PADDING) {
      singleSelectionModels.forEach { (key, model) ->
        if (key != null) {
          UiText(key)
        }
        Spacer(8.dp)
        listView(model)
      }
    }
  }
}

@Composable
private fun suggestionPreviewListItem(previewName: String, suggestionPreview: SuggestionPreview?): ListItem<SuggestionTransformation> {
  // The preview name doubles as the list key, and a null preview is kept so the right pane can
  // report that no suggestion exists.
  return ListItem(
    key = previewName,
    value = SuggestionTransformation.NoTransformation(
      previewBefore = suggestionPreview,
    ),
  ) {
    UiText(previewName)
  }
}

@Composable
private fun filterListItem(
  filtrationStep: AiCompletionExecutionMetadata.Filtration.Step,
  suggestionPreview: SuggestionPreview,
): ListItem<SuggestionTransformation> {
  return ListItem(
    key = filtrationStep.name,
    value = SuggestionTransformation.Filtration(
      previewBefore = suggestionPreview,
      filtrationStep = filtrationStep
    ),
  ) {
    UiText(filtrationStep.name)
  }
}

@Composable
internal fun ElnoviaContext.suggestionStepPreview(selectedTransformationState: StateCell<SuggestionTransformation?>) {
  // Null means the user has not picked any step yet.
  when (val selectedTransformation = selectedTransformationState.read()) {
    null ->
      UiText("Here will be shown an AI completion suggestion")
    is SuggestionTransformation.NoTransformation ->
      noTransformationSuggestionPreview(selectedTransformation)
    is SuggestionTransformation.Filtration ->
      filtrationStepPreview(selectedTransformation)
  }
}

@Composable
private fun ElnoviaContext.noTransformationSuggestionPreview(noTransformationStep: SuggestionTransformation.NoTransformation) {
  val previewBefore = noTransformationStep.previewBefore
  // Covers a missing initial or final suggestion.
  if (previewBefore == null) {
    UiText("No AI completion suggestion")
    return
  }
  val (aiCompletionSuggestion, textWithSuggestion) = previewBefore
  // The whole text is first marked as code, then each suggestion part is marked as completion on
  // top. size.toLong() passes the number of intervals already added, so the values run 0, 1, 2,
  // and so on.
  val intervals = Intervals.fromIntervals(
    buildList {
      val textLength = textWithSuggestion.charCount.toLong()
      add(Interval(size.toLong(), 0L, textLength, true, false, SuggestionTabTextAttributeKeys.code))
      getPartsRanges(aiCompletionSuggestion).forEach { range ->
        add(Interval(size.toLong(), range, true, false, SuggestionTabTextAttributeKeys.completion))
      }
    })
  val firstCompletionLine = aiCompletionSuggestion.parts.firstOrNull()?.let { textWithSuggestion.view().lineAt(it.first.toInt()) } ?: 0
  suggestionStepEditorView(textWithSuggestion, intervals, firstCompletionLine)
}

@Composable
private fun ElnoviaContext.filtrationStepPreview(
  filtration: SuggestionTransformation.Filtration,
) {
  // Same markup as the unfiltered preview, plus each problematic range of this filter step marked
  // as an error.
  val intervals = Intervals.fromIntervals(buildList {
    val textLength = filtration.previewBefore.textWithSuggestion.charCount.toLong()
    add(Interval(size.toLong(), 0L, textLength, true, false, SuggestionTabTextAttributeKeys.code))
    getPartsRanges(filtration.previewBefore.aiCompletionSuggestion).forEach { range ->
      add(Interval(size.toLong(), range, true, false, SuggestionTabTextAttributeKeys.completion))
    }
    filtration.filtrationStep.problematicRanges.forEach { range ->
      add(Interval(size.toLong(), range, true, false, SuggestionTabTextAttributeKeys.error))
    }
  })
  val firstCompletionLine = filtration.previewBefore.aiCompletionSuggestion.parts.firstOrNull()?.let {
    filtration.previewBefore.textWithSuggestion.view().lineAt(it.first.toInt())
  }
  val firstProblematicLine = filtration.filtrationStep.problematicRanges.firstOrNull()?.let { filtration.previewBefore.textWithSuggestion.view().lineAt(it.start.toInt()) }
  val firstLine = firstProblematicLine?.let { min(firstProblematicLine, firstCompletionLine ?: firstProblematicLine) } ?: firstCompletionLine ?: 0

  suggestionStepEditorView(filtration.previewBefore.textWithSuggestion, intervals, firstLine)
}

@Composable
private fun ElnoviaContext.suggestionStepEditorView(stepText: Text, intervals: Intervals<Long, MarkupData>, linesToScroll: Int) {
  val lineHeight = editorLineHeight()
  // The editor is read-only, and both state cells are keyed on it, so a different editor starts
  // again at an offset of lineHeight times linesToScroll.
  val editor = simpleEditor(stepText, editable = false)
  val editorState = state(editor) { editor }
  val scrollState = state(editor) { ScrollState.empty().updatePosition(y = lineHeight * linesToScroll) }
  scroll(
    direction = ScrollDirection.VERTICAL,
    scrollPositionState = scrollState,
  ) {
    // Markup is attached to the editor before the fixed-height editor view is drawn inside the
    // same boundary.
    boundary {
      markup(editor, intervals)
      nonscrollableEditorWithLineNumbersView(editorState)
    }
  }
}

@Composable
private fun ElnoviaContext.timingTab(
  entity: AiCompletionHistoryViewEntity,
  metadata: AiCompletionExecutionMetadata,
) {
  UiText("TODO")
}

@Composable
private fun ElnoviaContext.eventsTab(
  entity: AiCompletionHistoryViewEntity,
  metadata: AiCompletionExecutionMetadata,
) {
  UiText("TODO")
}
