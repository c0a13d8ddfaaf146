// Stand-in for the host's simple editors: an editor over a text, with markup, for previews.
package andel.editor

import andel.intervals.Intervals
import andel.text.Text
import elnovia.model.components.editor.MarkupData

class LinesCache(private val text: Text) {
  fun linesCount(): Long = text.lineCount
}

class EditorLayout(text: Text) {
  val linesCache = LinesCache(text)
}

class SimpleEditorState(val editor: Editor, val editable: Boolean) {
  var markup: Intervals<Long, MarkupData> = Intervals.fromIntervals(emptyList())
  val editorLayout: EditorLayout get() = EditorLayout(editor.document.text)
}

fun simpleEditor(text: Text, editable: Boolean = true): SimpleEditorState = SimpleEditorState(Editor(Document(text)), editable)
