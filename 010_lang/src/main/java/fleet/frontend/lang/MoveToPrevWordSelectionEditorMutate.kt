/*
 * Reads honorCamelHumps on every call and calls moveToPrevWord with true as the third argument,
 * where the plain variant passes false.
 */
package fleet.frontend.lang

import andel.editor.MutableEditor
import fleet.frontend.editor.EditorSettingsKeys
import fleet.frontend.settings.queryFrontendSettings

internal object MoveToPrevWordSelectionEditorMutate : (MutableEditor) -> Unit {
  override fun invoke(editor: MutableEditor) {
    val honorCamelHumps = queryFrontendSettings(EditorSettingsKeys.honorCamelHumps)
    moveToPrevWord(editor, honorCamelHumps, true)
  }
}
