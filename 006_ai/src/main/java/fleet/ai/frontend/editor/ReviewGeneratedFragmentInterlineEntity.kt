/*
 * Declares an editor interline entity that points at one AI code generation through a required
 * reference. The reference is flagged cascade-delete-by, so deleting the referenced generation
 * also deletes this interline.
 */
package fleet.ai.frontend.editor

import com.jetbrains.rhizomedb.Attributes
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags

import fleet.frontend.editor.components.EditorInterlineEntity

data class ReviewGeneratedFragmentInterlineEntity(override val eid: Int) : EditorInterlineEntity {
       val codeGeneration: AiCodeGenerationEntity by CodeGenerationAttr

       companion object : EntityType<ReviewGeneratedFragmentInterlineEntity>(ReviewGeneratedFragmentInterlineEntity::class, ::ReviewGeneratedFragmentInterlineEntity, EditorInterlineEntity) {
              val CodeGenerationAttr : Required<AiCodeGenerationEntity> = requiredRef<AiCodeGenerationEntity>("codeGeneration", RefFlags.CASCADE_DELETE_BY)
       }
}
