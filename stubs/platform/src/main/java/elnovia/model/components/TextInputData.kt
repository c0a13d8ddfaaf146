// Stand-in for the host's text input data: the text being typed, as an editor state with its carets and inlays.
package elnovia.model.components

import andel.editor.Caret
import andel.editor.CaretPosition
import andel.editor.SimpleEditorState
import andel.editor.mutate
import andel.editor.replaceRange
import andel.text.TextRange

data class TextInputData(val editor: SimpleEditorState, val multiline: Boolean = false) {
  val content: String get() = editor.document.text.toString()

  /** The input with no text. */
  fun clear(): TextInputData = copy(editor = editor.mutate { it.document.replaceRange(TextRange(0, it.document.text.charCount.toLong()), "") })

  /** The input with [text] typed at the caret. */
  fun typeIn(text: String): TextInputData = copy(editor = editor.mutate {
    val at = it.carets.first().offset
    it.document.replaceRange(TextRange(at, at), text)
    it.carets = listOf(Caret(CaretPosition(at + text.length)))
  })
}
