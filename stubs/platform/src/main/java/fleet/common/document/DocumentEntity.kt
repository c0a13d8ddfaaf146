// Stand-in for the host's documents: an entity for each open text document, with its text model, language and file.
package fleet.common.document

import andel.editor.Document
import andel.text.Text
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.entity
import fleet.api.FileAddress
import fleet.api.localPath
import fleet.api.workspace.document.LanguageId
import fleet.common.language.MediaType
import fleet.kernel.change
import java.nio.file.Files

data class DocumentEntity(override val eid: EID) : Entity {
  companion object : EntityType<DocumentEntity>(DocumentEntity::class, ::DocumentEntity) {
    val documentAttr = requiredTransient<Document>("document")
    val languageIdAttr = optionalTransient<LanguageId>("languageId")
    val mediaTypeAttr = optionalTransient<MediaType>("mediaType")
  }

  val document: Document by documentAttr
  val text: Text get() = document.text

  /** Whether the document may be edited: a document of a file that can't be written is read only. */
  val writable: Boolean get() = locationFileAddress?.localPath()?.let { !Files.exists(it) || Files.isWritable(it) } ?: true
}

/** The file a document was opened from. */
data class DocumentFileEntity(override val eid: EID) : Entity {
  companion object : EntityType<DocumentFileEntity>(DocumentFileEntity::class, ::DocumentFileEntity) {
    val fileAddressAttr = requiredTransient<FileAddress>("fileAddress", com.jetbrains.rhizomedb.Indexing.UNIQUE)
    val documentAttr = requiredRef<DocumentEntity>("document", com.jetbrains.rhizomedb.RefFlags.CASCADE_DELETE_BY)
  }

  val fileAddress: FileAddress by fileAddressAttr
  val document: DocumentEntity by documentAttr
}

val DocumentEntity.languageId: LanguageId? get() = com.jetbrains.rhizomedb.Db.value(eid, DocumentEntity.languageIdAttr) as LanguageId?

val DocumentEntity.mediaType: MediaType? get() = com.jetbrains.rhizomedb.Db.value(eid, DocumentEntity.mediaTypeAttr) as MediaType?

fun DocumentEntity.getDocumentFileEntity(): DocumentFileEntity? = entity(DocumentFileEntity.documentAttr, this)

val DocumentEntity.locationFileAddress: FileAddress? get() = getDocumentFileEntity()?.fileAddress

@JvmName("locationFileAddressOf")
fun getLocationFileAddress(document: DocumentEntity): FileAddress? = document.locationFileAddress

/** The document of a file, read from disk when no document has it open. */
suspend fun <T> openTextDocument(fileAddress: FileAddress, body: suspend (DocumentEntity) -> T): T {
  val existing = entity(DocumentFileEntity.fileAddressAttr, fileAddress)?.document
  val document = existing ?: change {
    val text = Text.fromString(Files.readString(fileAddress.localPath()))
    val language = LanguageId(fleet.common.language.detectLanguage(fileAddress))
    new(DocumentEntity) {
      it[DocumentEntity.documentAttr] = Document(text)
      it[DocumentEntity.languageIdAttr] = language
      it[DocumentEntity.mediaTypeAttr] = fleet.common.language.detectMediaType(fileAddress).firstOrNull()
    }.also { document ->
      new(DocumentFileEntity) {
        it[DocumentFileEntity.fileAddressAttr] = fileAddress
        it[DocumentFileEntity.documentAttr] = document
      }
      new(DocumentCodeProfileEntity) {
        it[DocumentCodeProfileEntity.documentAttr] = document
        it[DocumentCodeProfileEntity.languageIdAttr] = language
      }
    }
  }
  return body(document)
}

@JvmName("openTextDocumentWith")
suspend fun <T> openTextDocument(service: WorkspaceDocumentService, fileAddress: FileAddress, body: suspend (DocumentEntity) -> T): T =
  service.openTextDocument(fileAddress, body)

/** The workspace's documents: opens a file's text. */
class WorkspaceDocumentService {
  suspend fun <T> openTextDocument(fileAddress: FileAddress, body: suspend (DocumentEntity) -> T): T = fleet.common.document.openTextDocument(fileAddress, body)
}

/** The language profile of an open document. */
data class DocumentCodeProfileEntity(override val eid: EID) : Entity {
  companion object : EntityType<DocumentCodeProfileEntity>(DocumentCodeProfileEntity::class, ::DocumentCodeProfileEntity) {
    val documentAttr = requiredRef<DocumentEntity>("document", com.jetbrains.rhizomedb.RefFlags.CASCADE_DELETE_BY)
    val languageIdAttr = requiredTransient<LanguageId>("languageId")
  }

  val languageId: LanguageId by languageIdAttr
}

/** Changes with every edit of the document's text. */
val DocumentEntity.version: fleet.util.UID get() = fleet.util.UID(Integer.toHexString(text.toString().hashCode()))

/** Where navigation shows the document: its file; null for a document without one. */
fun location(of: DocumentEntity): fleet.api.Location? = of.locationFileAddress?.let { fleet.api.FileDescriptor.Address(it) }

/** Where a document is kept: its file. */
data class DocumentLocation(val fileAddress: fleet.api.FileAddress)

val DocumentEntity.location: DocumentLocation? get() = locationFileAddress?.let(::DocumentLocation)
