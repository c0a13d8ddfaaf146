/*
 * Applies a mutation to an editor state, pruning every caret except the primary one. Only after
 * the new state is built does it complete the deferred, so a coroutine awaiting it resumes after
 * the edit.
 */
package fleet.ai.frontend.attachments

import andel.editor.MutableEditor
import andel.editor.SimpleEditorState
import andel.editor.mutate
import kotlinx.coroutines.CompletableDeferred

class MutateEditorState(
  private val mutation: (MutableEditor) -> Unit,
  private val deferred: CompletableDeferred<Unit>,
) :
  (SimpleEditorState) -> SimpleEditorState {
  override fun invoke(state: SimpleEditorState) =
    state.mutate(MutateWithPrimaryCaret(mutation)).also {
      deferred.complete(Unit)
    }
}
