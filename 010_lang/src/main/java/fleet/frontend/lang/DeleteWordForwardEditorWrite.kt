/*
 * Runs DeleteWordForwardEditorMutate against the editor through the perform scope's mutate call.
 */
package fleet.frontend.lang

import fleet.frontend.actions.EditorPerformScope

internal object DeleteWordForwardEditorWrite : (EditorPerformScope) -> Unit {
  override fun invoke(scope: EditorPerformScope) {
    scope.mutate(DeleteWordForwardEditorMutate)
  }
}
