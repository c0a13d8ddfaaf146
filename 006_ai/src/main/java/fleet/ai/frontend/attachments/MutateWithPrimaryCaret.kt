package fleet.ai.frontend.attachments

import andel.editor.MutableEditor
import andel.editor.carets
import andel.editor.primaryCaret
import andel.editor.removeCarets

/**
 * Carets are pruned after the mutation runs, so any extra carets it adds are removed too.
 */
class MutateWithPrimaryCaret(private val mutation: (MutableEditor) -> Unit) : (MutableEditor) -> Unit {
  override fun invoke(editor: MutableEditor) {
    mutation(editor)
    // Keep only the primary caret after the mutation
    if (editor.carets.size > 1) {
      editor.removeCarets(editor.carets.filter { it != editor.primaryCaret })
    }
  }
}
