// Stand-in for the host's editor view pieces: the data an editor is drawn from, and its line height.
package elnovia.ui.components.editor

import andel.editor.SimpleEditorState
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

class EditorModel(val state: StateCell<SimpleEditorState>)

fun simpleEditorModel(editorState: StateCell<SimpleEditorState>): EditorModel = EditorModel(editorState)

fun editorLineHeight(): Dp = 16.dp
