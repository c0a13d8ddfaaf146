/*
 * Builds the chat input's editor model from an editor state cell, with attachment support added by
 * editorModelWithAttachments.
 */
package fleet.ai.frontend.view

import andel.editor.SimpleEditorState
import fleet.ai.frontend.attachments.editorModelWithAttachments
import elnovia.StateCell
import elnovia.ui.components.editor.EditorModel

internal object EditorModelProvider : (StateCell<SimpleEditorState>) -> EditorModel {
  override fun invoke(editorState: StateCell<SimpleEditorState>): EditorModel {
    return editorModelWithAttachments(editorState)
  }
}
