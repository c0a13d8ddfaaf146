// Stand-in for the host's editor entities: an entity for each open editor, holding its text editor over a document.
package fleet.common.document

import andel.editor.Editor
import com.jetbrains.rhizomedb.Db
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Mixin
import com.jetbrains.rhizomedb.RefFlags
import fleet.api.FileAddress
import fleet.common.user.UserEntity
import fleet.kernel.changeBlocking

data class EditorEntity(override val eid: EID) : Entity {
  companion object : EntityType<EditorEntity>(EditorEntity::class, ::EditorEntity) {
    val editorAttr = requiredTransient<Editor>("editor")
    val fileAttr = optionalTransient<FileAddress>("file")
    val documentEntityAttr = optionalRef<DocumentEntity>("document", RefFlags.CASCADE_DELETE_BY)
    val userAttr = optionalRef<UserEntity>("user")
  }

  val editor: Editor by editorAttr
  val file: FileAddress? by fileAttr
  val user: UserEntity? by userAttr

  /** Whether a view shows the editor. */
  val visible: Boolean get() = Db.findWith(fleet.frontend.editor.VisibleEditorEntity.editorAttr).any { Db.value(it.eid, fleet.frontend.editor.VisibleEditorEntity.editorAttr) == this }

  /** The document the editor shows; an editor made over a bare text model gets a document entity when first asked. */
  val document: DocumentEntity
    get() = Db.value(eid, documentEntityAttr) as DocumentEntity? ?: changeBlocking {
      new(DocumentEntity) { it[DocumentEntity.documentAttr] = editor.document }.also { this@EditorEntity[documentEntityAttr] = it }
    }
}

/** Entities that belong to a document, such as its markup. */
interface DocumentComponentEntity : Entity {
  companion object : Mixin<DocumentComponentEntity>(DocumentComponentEntity::class) {
    val documentAttr = requiredRef<DocumentEntity>("document", RefFlags.CASCADE_DELETE_BY)
  }
}

@JvmName("editorsOf")
fun getEditors(document: DocumentEntity): List<EditorEntity> = EditorEntity.all().filter { Db.value(it.eid, EditorEntity.documentEntityAttr) == document }

val DocumentEntity.editors: List<EditorEntity> get() = getEditors(this)

/** The range of a document that an editor shows. */
data class EditorVisibleTextRange(override val eid: EID) : Entity {
  companion object : EntityType<EditorVisibleTextRange>(EditorVisibleTextRange::class, ::EditorVisibleTextRange) {
    val documentAttr = requiredRef<DocumentEntity>("document", RefFlags.CASCADE_DELETE_BY)
    val editorAttr = requiredRef<EditorEntity>("editor", RefFlags.CASCADE_DELETE_BY)
    val visibleTextRangeAttr = requiredTransient<andel.text.TextRange>("visibleTextRange")
  }

  val editor: EditorEntity by editorAttr
  val visibleTextRange: andel.text.TextRange by visibleTextRangeAttr
}

@JvmName("editorsOfDocument")
fun DocumentEntity.getEditors(): List<EditorEntity> = getEditors(this)
