/*
 * Shows one suggestion step in an editor. It builds an editor model from the state cell and
 * remembers a cell whose value comes from EditorDataCellLambda, which is the editor data with the
 * extra markup merged in. It then hands that cell and the model to SuggestionStepEditorConsumer.
 */
package fleet.ai.completion.frontend.debug.history

import androidx.compose.runtime.Composable
import andel.editor.SimpleEditorState
import andel.intervals.Intervals
import fleet.compose.runtime.CellConsumer
import fleet.compose.runtime.rememberCell
import elnovia.ElnoviaContext
import elnovia.StateCell
import elnovia.model.components.editor.MarkupData
import elnovia.ui.components.editor.simpleEditorModel

internal class SuggestionStepEditorBoundary(
  private val editorState: StateCell<SimpleEditorState>,
  private val editor: SimpleEditorState,
  private val intervals: Intervals<Long, MarkupData>,
) : @Composable (ElnoviaContext) -> Unit {
  @Composable
  override fun invoke(context: ElnoviaContext) {
    val editorModel = simpleEditorModel(editorState)
    val editorData = context.rememberCell(EditorDataCellLambda(editor, editorState, intervals))
    // The consumer gets the remembered cell rather than a computed value.
    context.CellConsumer(editorData, SuggestionStepEditorConsumer(editorModel))
  }
}
