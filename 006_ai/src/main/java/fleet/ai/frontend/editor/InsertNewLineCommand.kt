/*
 * Inserts text at the primary caret, either as typing or as a plain document edit.
 */
package fleet.ai.frontend.editor

import andel.editor.MutableEditor
import andel.editor.insertAtCaretsOperation
import andel.editor.insertBeforeCarets
import andel.editor.primaryCaret
import andel.undo.UndoScope

internal class InsertNewLineCommand(
  private val typing: Boolean,
  private val editor: MutableEditor,
  private val newLine: String
) : (UndoScope) -> Unit {
  override fun invoke(undoScope: UndoScope) {
    // Typing inserts before carets; otherwise the insert-at-carets operation is applied directly
    // to the document.
    if (typing) {
      editor.insertBeforeCarets(mapOf(editor.primaryCaret.caretId to newLine))
    }
    else {
      editor.document.edit(editor.insertAtCaretsOperation(mapOf(editor.primaryCaret.caretId to newLine)))
    }
  }
}
