package fleet.ai.frontend.editor

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.EntityType
import fleet.common.document.DocumentComponentEntity
import fleet.frontend.document.DocumentMarkupEntity
import fleet.frontend.editor.EditorComponentEntity

/** The highlighting of the code AI generated in an editor: one per editor, its ranges as markup intervals. */
data class AiGeneratedChunkHighlighterEntity(override val eid: EID) : EditorComponentEntity, DocumentComponentEntity, DocumentMarkupEntity {
  companion object : EntityType<AiGeneratedChunkHighlighterEntity>(
    AiGeneratedChunkHighlighterEntity::class, ::AiGeneratedChunkHighlighterEntity,
    EditorComponentEntity, DocumentComponentEntity, DocumentMarkupEntity,
  )
}
