/*
 * Reads honorCamelHumps on every call and calls moveToNextWord with true as the third argument,
 * where the plain variant passes false.
 */
package fleet.frontend.lang

import andel.editor.MutableEditor
import fleet.frontend.editor.EditorSettingsKeys
import fleet.frontend.settings.queryFrontendSettings

internal object MoveToNextWordSelectionEditorMutate : (MutableEditor) -> Unit {
  override fun invoke(editor: MutableEditor) {
    val honorCamelHumps = queryFrontendSettings(EditorSettingsKeys.honorCamelHumps)
    moveToNextWord(editor, honorCamelHumps, true)
  }
}
