package fleet.ai.frontend.api.internal

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.RefFlags
import fleet.ai.common.AiChatSnippetAttach
import fleet.ai.common.ChatMessageMeta
import fleet.api.FileAddress
import fleet.common.ai.AiProject
import fleet.common.document.DocumentEntity
import fleet.kernel.DurableEntityType
import fleet.navigation.frontend.api.AiChatSource
import fleet.navigation.frontend.api.AiChatType
import fleet.util.UID
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer

/** A chat: its messages, threads and snippets refer to it. */
data class AiChatEntity(override val eid: EID) : Entity {
  companion object : DurableEntityType<AiChatEntity>(AiChatEntity::class, ::AiChatEntity) {
    val uidAttr = requiredValue("uid", UID.serializer(), Indexing.UNIQUE)
    val typeAttr = optionalValue("type", AiChatType.serializer())
    val sourceAttr = requiredValue("source", AiChatSource.serializer())
    val nameAttr = requiredValue("name", String.serializer())
    val currentThreadAttr = optionalRef<ChatThreadEntity>("currentThread")
    val snippetsAttr = requiredTransient<Set<AiChatSnippetEntity>>("snippets")
  }

  val uid: UID by uidAttr
  val type: AiChatType? by typeAttr
  val source: AiChatSource by sourceAttr
  var name: String by nameAttr
  var currentThread: ChatThreadEntity? by currentThreadAttr
  val snippets: Set<AiChatSnippetEntity> get() = com.jetbrains.rhizomedb.Db.value(eid, snippetsAttr) as Set<AiChatSnippetEntity>? ?: emptySet()
}

/** A code block of an answer, in a document of its own so that it can be shown in an editor and applied. */
data class AiChatSnippetEntity(override val eid: EID) : Entity {
  companion object : DurableEntityType<AiChatSnippetEntity>(AiChatSnippetEntity::class, ::AiChatSnippetEntity) {
    val documentAttr = requiredRef<DocumentEntity>("document", RefFlags.CASCADE_DELETE)
    val identityAttr = requiredValue("identity", Int.serializer())
    val chatMessageAttr = optionalRef<ChatMessageEntity>("chatMessage", RefFlags.CASCADE_DELETE_BY)
  }

  val document: DocumentEntity by documentAttr
  val identity: Int by identityAttr
  val chatMessage: ChatMessageEntity? by chatMessageAttr

  /** More than one line: attached to the input, it shows in an editor rather than as a chip. */
  val isBig: Boolean get() = document.text.lineCount > 1
}

/** A snippet of a file attached to the chat input. */
class ChatSnippetAttachmentEntity(eid: EID) : ChatComponentEntity(eid) {
  companion object : DurableEntityType<ChatSnippetAttachmentEntity>(ChatSnippetAttachmentEntity::class, ::ChatSnippetAttachmentEntity, ChatComponentEntity) {
    val attachmentAttr = requiredValue("attachment", AiChatSnippetAttach.serializer())
    val snippetAttr = requiredRef<AiChatSnippetEntity>("snippet", RefFlags.CASCADE_DELETE)
    val iconKeyAttr = optionalValue("iconKey", String.serializer())
  }

  val attachment: AiChatSnippetAttach by attachmentAttr
  val snippet: AiChatSnippetEntity by snippetAttr
  val iconKey: String? by iconKeyAttr
}

/** What an agent's message works on. */
@Serializable
sealed class AiAgentData {
  @Serializable
  data class AiProjectData(val project: AiProject) : AiAgentData()

  @Serializable
  data class DependenciesData(val projectDir: FileAddress) : AiAgentData()

  @Serializable
  data object Empty : AiAgentData()
}

/** A message that an agent writes as it works. */
class ChatAgentMessageEntity(eid: EID) : ChatComponentEntity(eid), ChatMetaComponentEntity, ChatChunkedEntity {
  companion object : DurableEntityType<ChatAgentMessageEntity>(ChatAgentMessageEntity::class, ::ChatAgentMessageEntity, ChatComponentEntity, ChatMetaComponentEntity) {
    val agentDataAttr = requiredValue("agentData", AiAgentData.serializer())
    val chunkedContentAttr = optionalValue("chunkedContent", ListSerializer(ChatMessageChunk.serializer()))
  }

  val data: AiAgentData by agentDataAttr
  override var chunkedContent: List<ChatMessageChunk>? by chunkedContentAttr
  override var meta: ChatMessageMeta? by ChatMetaComponentEntity.MetaAttr
}

/** Commits an answer names, shown as a widget. */
class ChatCommitWidgetEntity(eid: EID) : ChatPayloadComponentEntity(eid), ChatMetaComponentEntity {
  companion object : DurableEntityType<ChatCommitWidgetEntity>(ChatCommitWidgetEntity::class, ::ChatCommitWidgetEntity, ChatPayloadComponentEntity, ChatMetaComponentEntity) {
    val oidsAttr = requiredValue("oids", ListSerializer(String.serializer()))
    val repositoryRootAttr = requiredValue("repositoryRoot", FileAddress.serializer())
  }

  val oids: List<String> by oidsAttr
  val repositoryRoot: FileAddress by repositoryRootAttr
  override var meta: ChatMessageMeta? by ChatMetaComponentEntity.MetaAttr
}

/** A message whose content is a list of chunks. */
interface ChatChunkedEntity : Entity {
  var chunkedContent: List<ChatMessageChunk>?

  fun addChunk(chunk: ChatMessageChunk) {
    chunkedContent = chunkedContent.orEmpty() + chunk
  }

  /** Replaces the last chunk when it is [old]; otherwise nothing changes. */
  fun replaceLastChunk(old: ChatMessageChunk, new: ChatMessageChunk) {
    val chunks = chunkedContent.orEmpty()
    if (chunks.lastOrNull() == old) chunkedContent = chunks.dropLast(1) + new
  }
}

/** What the chat input does with its text instead of sending a message, with its own hint. */
interface AiChatSendAction {
  val inputHint: String?

  suspend fun onSend(textFromInput: String)
}

/** A piece of the model's streamed answer. */
internal sealed interface AiStreamData

internal data class AiStreamText(val content: String) : AiStreamData
