// Stand-in for the host's editor view pieces: the data an editor is drawn from, and its line height.
package elnovia.ui.components.editor

import andel.editor.SimpleEditorState
import andel.editor.mutate
import andel.intervals.Intervals
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import elnovia.StateCell
import elnovia.model.components.editor.MarkupData
import fleet.compose.theme.Theme

class SimpleEditorViewSettings(val lineNumbers: Boolean = true)

/** What an editor is drawn from: its text, theme, settings and markup. */
data class EditorData(val editor: SimpleEditorState, val theme: Theme, val settings: SimpleEditorViewSettings, val markup: Intervals<Long, MarkupData>)

fun SimpleEditorState.editorData(editorState: StateCell<SimpleEditorState>, theme: Theme, settings: SimpleEditorViewSettings): EditorData =
  EditorData(editorState.value, theme, settings, markup)

/** An editor that the view draws and edits go to. */
interface EditorModel {
  val editor: andel.editor.Editor

  /** Applies [f] to the editor; done once the edit is in. */
  fun mutate(f: (andel.editor.MutableEditor) -> Unit): kotlinx.coroutines.Deferred<Unit>

  val state: StateCell<SimpleEditorState> get() = StateCell.Constant(editor as? SimpleEditorState ?: SimpleEditorState(editor))
}

fun simpleEditorModel(editorState: StateCell<SimpleEditorState>): EditorModel = object : EditorModel {
  override val state = editorState
  override val editor: andel.editor.Editor get() = editorState.value

  override fun mutate(f: (andel.editor.MutableEditor) -> Unit): kotlinx.coroutines.Deferred<Unit> {
    editorState.update { it.mutate(f) }
    return kotlinx.coroutines.CompletableDeferred(Unit)
  }
}

fun editorLineHeight(): Dp = 16.dp

/** The height of an editor that shows all its lines. */
fun editorHeight(layout: andel.editor.LinesLayout, text: andel.text.Text, lineHeight: Dp): Dp = lineHeight * layout.linesCount.toInt().coerceAtLeast(1)
