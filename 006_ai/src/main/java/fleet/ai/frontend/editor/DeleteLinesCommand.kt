/*
 * Command body, run with an undo scope, that deletes the single given text range from the editor's
 * document.
 */
package fleet.ai.frontend.editor

import andel.editor.MutableEditor
import andel.editor.deleteRanges
import andel.text.TextRange
import andel.undo.UndoScope

internal class DeleteLinesCommand(private val editor: MutableEditor, private val range: TextRange) : (UndoScope) -> Unit {
  override fun invoke(undoScope: UndoScope) {
    editor.document.deleteRanges(listOf(range))
  }
}
