/*
 * Reads the honorCamelHumps setting anew on every call and passes it with the editor to
 * shrinkSelection, so changes apply on the next call.
 */
package fleet.frontend.lang

import andel.editor.MutableEditor
import fleet.frontend.editor.EditorSettingsKeys
import fleet.frontend.settings.queryFrontendSettings

internal object ShrinkSelectionEditorMutate : (MutableEditor) -> Unit {
  override fun invoke(editor: MutableEditor) {
    val honorCamelHumps = queryFrontendSettings(EditorSettingsKeys.honorCamelHumps)
    shrinkSelection(editor, honorCamelHumps)
  }
}
