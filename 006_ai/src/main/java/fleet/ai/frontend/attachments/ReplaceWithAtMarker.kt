/*
 * Replaces the text from the position's start to one past endOffset with a single "@". For
 * example, start 5 and endOffset 7 give the range 5 to 8.
 */
package fleet.ai.frontend.attachments

import andel.editor.MutableEditor
import andel.editor.replaceRange
import andel.text.TextRange

class ReplaceWithAtMarker(private val position: AiAttachmentsPopup.Position, private val endOffset: Long) : (MutableEditor) -> Unit {
  override fun invoke(editor: MutableEditor) {
    editor.document.replaceRange(range = TextRange(position.startOffset, endOffset + 1), text = "@")
  }
}
