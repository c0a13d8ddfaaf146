package fleet.ai.frontend.attachments

import andel.editor.MutableEditor
import andel.editor.carets
import andel.editor.primaryCaret
import andel.editor.removeCarets

/**
 * Carets are pruned after f runs, so any extra carets f adds are removed too.
 */
class MutateWithPrimaryCaret(private val f: (MutableEditor) -> Unit) : (MutableEditor) -> Unit {
  override fun invoke(p1: MutableEditor) {
    f(p1)
    // Keep only the primary caret after the mutation
    if (p1.carets.size > 1) {
      p1.removeCarets(p1.carets.filter { it != p1.primaryCaret })
    }
  }
}
