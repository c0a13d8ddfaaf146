/*
 * Reads honorCamelHumps on every call and calls moveToNextWord with false as the third argument,
 * where the selection variant passes true.
 */
package fleet.frontend.lang

import andel.editor.MutableEditor
import fleet.frontend.editor.EditorSettingsKeys
import fleet.frontend.settings.queryFrontendSettings

internal object MoveToNextWordEditorMutate : (MutableEditor) -> Unit {
  override fun invoke(editor: MutableEditor) {
    val honorCamelHumps = queryFrontendSettings(EditorSettingsKeys.honorCamelHumps)
    moveToNextWord(editor, honorCamelHumps, false)
  }
}
