/*
 * Supplies the layout's current editor paired with its latest user action timestamp and command
 * type, which may be null.
 */
package fleet.ai.frontend.editor

import andel.editor.EditorCommandType

import fleet.common.document.EditorEntity
import fleet.frontend.editor.EditorLayoutEntity

internal class EditProgressSource(private val editorLayout: EditorLayoutEntity) :
  () -> Pair<EditorEntity, Pair<Long, EditorCommandType>?> {
  override fun invoke() = editorLayout.editor to editorLayout.userActionTimestamp
}
