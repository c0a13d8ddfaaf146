/*
 * Command body, run with an undo scope, that replaces the given range in the editor's document
 * with the new line text.
 */
package fleet.ai.frontend.editor

import andel.editor.MutableEditor
import andel.editor.replaceRange
import andel.text.TextRange
import andel.undo.UndoScope

internal class ReplaceLineCommand(private val editor: MutableEditor, private val range: TextRange, private val newLine: String) :
  (UndoScope) -> Unit {
  override fun invoke(undoScope: UndoScope) {
    editor.document.replaceRange(range, newLine)
  }
}
