/*
 * Keeps only edits made after the start time that are neither navigation nor generated.
 */
package fleet.ai.frontend.editor

import andel.editor.EditorCommandType

import fleet.common.document.EditorEntity

internal class EditProgressFilter(private val started: Long) : (Pair<EditorEntity, Pair<Long, EditorCommandType>?>) -> Boolean {
  /**
   * A null action gives false; started=100 with an edit at 101 passes.
   */
  override fun invoke(editAction: Pair<EditorEntity, Pair<Long, EditorCommandType>?>) = editAction.second?.let {
    it.second != EditorCommandType.NAVIGATION && it.second != EditorCommandType.GENERATED_EDIT && it.first > started
  } ?: false
}
