/*
 * Database entity for an editor interline prompt that stores its indent, session, an optional
 * selection to rewrite, a flag, and an optional link to an earlier code generation.
 */
package fleet.ai.frontend.editor

import andel.text.TextRange

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags

import fleet.frontend.editor.components.EditorInterlineEntity
import fleet.util.UID

import kotlinx.serialization.builtins.serializer

data class PromptInterlineEntity(override val eid: Int) : EditorInterlineEntity {
  /**
   * Each property reads its companion attribute; required ones are non-null and optional ones are
   * nullable.
   */
  val indent: String by IndentAttr
  val session: UID by SessionAttr
  val selectionToRewrite: TextRange? by SelectionToRewriteAttr
  val preserveReviewInterline: Boolean by PreserveReviewInterlineAttr
  val oldCodeGeneration: AiCodeGenerationEntity? by OldCodeGenerationAttr

  companion object : EntityType<PromptInterlineEntity>(PromptInterlineEntity::class, ::PromptInterlineEntity, EditorInterlineEntity) {
    val IndentAttr = requiredValue("indent", String.serializer())
    val SessionAttr = requiredValue("session", UID.serializer())
    val SelectionToRewriteAttr = optionalValue("selectionToRewrite", TextRange.serializer())
    val PreserveReviewInterlineAttr = requiredValue("preserveReviewInterline", Boolean.serializer())
    /**
     * Stored as an entity reference flagged CASCADE_DELETE_BY, unlike the serialized values above.
     */
    val OldCodeGenerationAttr = optionalRef<AiCodeGenerationEntity>("oldCodeGeneration", RefFlags.CASCADE_DELETE_BY)
  }
}
