// Stand-in for the host's simple editors: an editor over a text, with markup, for previews.
package andel.editor

import andel.intervals.Intervals
import andel.text.Text
import andel.operation.transform
import elnovia.model.components.editor.MarkupData

class LinesCache(private val text: Text) {
  fun linesCount(): Long = text.lineCount
}

/** The layout of an editor's text: its lines, and the inlays, interlines and folds between them. */
data class EditorLayout(
  val linesCacheImpl: LinesCache,
  val inlays: Intervals<Long, andel.lines.Inlay> = Intervals.fromIntervals(emptyList()),
  val interlines: Intervals<Long, Any> = Intervals.fromIntervals(emptyList()),
  val folds: Intervals<Long, Any> = Intervals.fromIntervals(emptyList()),
) {
  constructor(text: Text) : this(LinesCache(text))

  val linesCache: LinesCache get() = linesCacheImpl

  fun copy(linesState: LinesCache = linesCacheImpl, inlaysState: Intervals<Long, andel.lines.Inlay> = inlays): EditorLayout =
    EditorLayout(linesState, inlaysState, interlines, folds)
}

/** An editor and its layout, as one value; [mutate] gives the next value. */
class SimpleEditorState(val editor: Editor, val editable: Boolean = true, val editorLayout: EditorLayout = EditorLayout(editor.document.text)) : Editor by editor {
  var markup: Intervals<Long, MarkupData> = Intervals.fromIntervals(emptyList())

  fun copy(editor: Editor = this.editor, editable: Boolean = this.editable, editorLayout: EditorLayout = this.editorLayout): SimpleEditorState =
    SimpleEditorState(editor, editable, editorLayout).also { it.markup = markup }
}

fun simpleEditor(text: Text, editable: Boolean = true): SimpleEditorState = SimpleEditorState(Editor(Document(text)), editable)

/** The state after [f] edits a copy of the text; inlays move with the edits, and one whose text is deleted goes. */
fun SimpleEditorState.mutate(f: (MutableEditor) -> Unit): SimpleEditorState {
  val document = Document(editor.document.text)
  val next = Editor(document, editor.language).also { it.carets = editor.carets }
  var inlays = editorLayout.inlays.asIterable().toList()
  document.addListener { step ->
    inlays = inlays.map { it.copy(from = step.transform(it.from, andel.operation.Sticky.LEFT), to = step.transform(it.to, andel.operation.Sticky.RIGHT)) }
  }
  f(next)
  return copy(editor = next, editorLayout = editorLayout.copy(LinesCache(document.text), Intervals.fromIntervals(inlays.filter { it.from < it.to })))
}

/** The lines as laid out: how many there are. */
class LinesLayout(val linesCount: Long)

fun LinesCache.linesLayout(): LinesLayout = LinesLayout(linesCount())
