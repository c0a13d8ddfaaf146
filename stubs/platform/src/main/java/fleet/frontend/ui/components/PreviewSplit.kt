// Stand-in for the host's preview split: an editor beside a preview, with the mode kept in an entity.
package fleet.frontend.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import elnovia.ElnoviaContext
import fleet.frontend.editor.EditorLayoutEntity
import fleet.frontend.navigation.RenderOptions

data class PreviewSplitModeStateId(val id: String)

enum class PreviewSplitMode { Split, EditorOnly, PreviewOnly }

data class PreviewSplitModeStateEntity(override val eid: EID) : Entity {
  companion object : EntityType<PreviewSplitModeStateEntity>(PreviewSplitModeStateEntity::class, ::PreviewSplitModeStateEntity) {
    val idAttr = requiredTransient<PreviewSplitModeStateId>("id")
    val modeAttr = requiredTransient<PreviewSplitMode>("mode")
  }

  val id: PreviewSplitModeStateId by idAttr
  val mode: PreviewSplitMode by modeAttr
}

/** The split content under a line with the file's name and the split mode. */
@Composable
fun ElnoviaContext.previewSplitWithFileStatus(
  editorLayout: EditorLayoutEntity,
  options: RenderOptions,
  splitState: PreviewSplitModeStateEntity,
  splitPreviewState: PreviewSplitModeStateEntity,
  content: @Composable ElnoviaContext.() -> Unit,
) = Column {
  Text("${editorLayout.editor.file?.path?.name ?: ""} — ${splitState.mode}")
  content()
}
