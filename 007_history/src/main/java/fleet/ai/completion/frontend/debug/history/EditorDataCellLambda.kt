/*
 * Computes editor data for one suggestion step: the editor state drawn with the context's theme
 * and the default simple view settings, plus the extra markup intervals.
 */
package fleet.ai.completion.frontend.debug.history

import andel.editor.SimpleEditorState
import andel.intervals.Intervals
import fleet.compose.theme.getTheme
import fleet.frontend.ui.editor.defaultSimpleEditorViewSettings
import elnovia.ElnoviaContext
import elnovia.StateCell
import elnovia.model.components.editor.MarkupData
import elnovia.ui.components.editor.EditorData
import elnovia.ui.components.editor.editorData

internal class EditorDataCellLambda(
  private val editor: SimpleEditorState,
  private val editorState: StateCell<SimpleEditorState>,
  private val intervals: Intervals<Long, MarkupData>,
) : Function1<ElnoviaContext, EditorData> {
  override fun invoke(context: ElnoviaContext): EditorData {
    val editorData = editor.editorData(
      editorState = editorState,
      theme = getTheme(context),
      settings = defaultSimpleEditorViewSettings(),
    )
    // Adds the given intervals to the markup the editor already produces instead of replacing it.
    return editorData.copy(
      markup = editorData.markup + intervals
    )
  }
}
