/*
 * Shifts a popup anchor left by the completion list indent and up by 10 dp, keeping the rest of
 * the offset. For example, x 100dp with an 8dp indent becomes 92dp. The editor data map is not
 * read.
 */
package fleet.ai.frontend.attachments

import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import fleet.frontend.code.completion.ui.completionListIndent
import fleet.util.openmap.BoundedOpenMap
import elnovia.ElnoviaContext
import elnovia.ui.components.editor.EditorData

object EditorPopupOffset : (ElnoviaContext, DpOffset, BoundedOpenMap<EditorData, Any?>) -> DpOffset {
  override fun invoke(
    editor: ElnoviaContext,
    p: DpOffset,
    data: BoundedOpenMap<EditorData, Any?>,
  ) = p.copy(x = p.x - editor.completionListIndent(), y = p.y - 10.dp)
}
