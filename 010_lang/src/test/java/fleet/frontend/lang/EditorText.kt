package fleet.frontend.lang

import andel.editor.Caret
import andel.editor.CaretPosition
import andel.editor.Document
import andel.editor.Editor
import andel.text.Text

/** An editor over text where | marks the caret and [ ] a selection. */
fun editorOf(marked: String, language: String = "kotlin"): Editor {
  val text = StringBuilder()
  var caret = 0L
  var start = -1L
  var end = -1L
  for (c in marked) when (c) {
    '|' -> caret = text.length.toLong()
    '[' -> start = text.length.toLong()
    ']' -> end = text.length.toLong()
    else -> text.append(c)
  }
  val editor = Editor(Document(Text.fromString(text)), language)
  editor.carets = listOf(if (start < 0) Caret(CaretPosition(caret)) else Caret(CaretPosition(caret), start, end))
  return editor
}

/** The editor's text with the caret and selection marked as [editorOf] reads them. */
fun Editor.marked(): String {
  val caret = currentCaret
  val text = StringBuilder(document.text.toString())
  if (caret.hasSelection) {
    text.insert(caret.selectionEnd.toInt(), if (caret.offset == caret.selectionEnd) "|]" else "]")
    text.insert(caret.selectionStart.toInt(), if (caret.offset == caret.selectionStart) "[|" else "[")
  } else text.insert(caret.offset.toInt(), "|")
  return text.toString()
}
