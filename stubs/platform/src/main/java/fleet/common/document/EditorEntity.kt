// Stand-in for the host's editor entities: an entity for each open editor, holding its text editor.
package fleet.common.document

import andel.editor.Document
import andel.editor.Editor
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.api.FileAddress

data class EditorEntity(override val eid: EID) : Entity {
  companion object : EntityType<EditorEntity>(EditorEntity::class, ::EditorEntity) {
    val editorAttr = requiredTransient<Editor>("editor")
    val fileAttr = optionalTransient<FileAddress>("file")
  }

  val editor: Editor by editorAttr
  val file: FileAddress? by fileAttr
  val document: Document get() = editor.document
}
