/*
 * Renders an existing editor entity as a fixed-height preview inside Compose. editorContent builds
 * an EditorSettingsContent and immediately invokes it with an ElnoviaContext, and the class calls
 * editorEntityView within that context. The settings start from previewEditorSettings, and each
 * assoc call overrides one rendering key, switching off line numbers, breakpoints, foldings, line
 * status, the active-line highlight, caret blinking and bottom-start scrolling.
 */
package fleet.ai.frontend.view

import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

import fleet.common.document.EditorEntity
import fleet.frontend.editor.EditorRenderingSettingsKeys
import fleet.frontend.ui.editor.EditorSettingsKey
import fleet.frontend.ui.editor.editorEntityView
import fleet.frontend.ui.editor.previewEditorSettings

import elnovia.ElnoviaContext
import elnovia.model.components.editor.RenderLineNumbers

/**
 * Each call creates its own ElnoviaContext rather than taking one from the caller.
 */
@Composable
internal fun Any.editorContent(editor: EditorEntity, preferredEditorHeight: Dp) = EditorSettingsContent(editor, preferredEditorHeight)(ElnoviaContext())

private class EditorSettingsContent(private val editor: EditorEntity, private val preferredEditorHeight: Dp) : @Composable (ElnoviaContext) -> Unit {
  @Composable override fun invoke(context: ElnoviaContext) {
    with(context) {
      // Only the height is fixed, from preferredEditorHeight, and the caller's layout decides the
      // width.
      editorEntityView(
        editor,
        Modifier.height(preferredEditorHeight),
        previewEditorSettings
          .assoc(EditorSettingsKey(EditorRenderingSettingsKeys.activeLineHighlightEnabled), false)
          .assoc(EditorSettingsKey(EditorRenderingSettingsKeys.lineNumbers), RenderLineNumbers.Off)
          .assoc(EditorSettingsKey(EditorRenderingSettingsKeys.showBreakpoints), false)
          .assoc(EditorSettingsKey(EditorRenderingSettingsKeys.showFoldings), false)
          .assoc(EditorSettingsKey(EditorRenderingSettingsKeys.showLineStatus), false)
          .assoc(EditorSettingsKey(EditorRenderingSettingsKeys.scrollStartAtTheBottom), false)
          .assoc(EditorSettingsKey(EditorRenderingSettingsKeys.caretBlinkingEnabled), false),
      )
    }
  }
}
