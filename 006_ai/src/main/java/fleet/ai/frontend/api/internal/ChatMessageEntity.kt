/*
 * Stores one chat message as a durable entity with a unique UID, optional chunked content and
 * optional meta, and combines the payload, meta and base chat mixins. rawContent renders the
 * message as a bold heading, naming its role, function or task, followed by its body.
 * visibleContent keeps only text and snippet chunks, and toString shows the first line of
 * rawContent.
 */
package fleet.ai.frontend.api.internal

import com.jetbrains.rhizomedb.Indexing
import fleet.ai.common.ChatMessageMeta
import fleet.kernel.DurableEntityType
import fleet.util.UID
import kotlinx.serialization.builtins.ListSerializer

class ChatMessageEntity(eid: Int) : ChatPayloadComponentEntity(eid), ChatMetaComponentEntity, ChatChunkedEntity {

  var messageUID by MessageUIDAttr

  /**
   * A text message with null content prints "<empty>" under its uppercased role.
   */
  override fun rawContent(): String = when (val msg = message) {
    is AiChatTextMessage -> """
      |**${msg.role.name.uppercase()}:**
      |${msg.content ?: "<empty>"}
      """.trimMargin()
    is AiChatFunctionCallMessage -> """
      |**FUN-${msg.functionName.uppercase()}:**
      |```json
      |${msg.content}
      |```
      """.trimMargin()
    is AiChatFunctionResponseMessage -> """
      |**FUN-RESPONSE-${msg.functionName.uppercase()}:**
      |${msg.result}
      """.trimMargin()
    is AiChatTaskMessage -> """
      |**TASK-${msg.id}:**
      |${msg.parameters.attributes}
      """.trimMargin()
  }

  /**
   * Other chunks become empty strings but still get separators, so Text "a", Commits and Text "b"
   * give "a\n\n\n\nb". Null content gives "".
   */
  fun visibleContent(): String = chunkedContent.orEmpty().joinToString("\n\n") { chunk ->
    when (chunk) {
      is ChatMessageChunk.Text -> chunk.content
      is ChatMessageChunk.CodeSnippet -> chunk.content()
      else -> ""
    }
  }

  override var chunkedContent: List<ChatMessageChunk>? by ChunkedContentAttr

  override var meta: ChatMessageMeta? by ChatMetaComponentEntity.MetaAttr

  override fun toString(): String = rawContent().lines().take(1).firstOrNull() ?: "<empty>"

  /**
   * Equality and hashCode use only eid, so two objects for the same entity id are equal.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false

    other as ChatMessageEntity

    return eid == other.eid
  }

  override fun hashCode(): Int = eid.hashCode()

  companion object : DurableEntityType<ChatMessageEntity>(ChatMessageEntity::class, 3, ::ChatMessageEntity, ChatPayloadComponentEntity, ChatMetaComponentEntity, ChatComponentEntity) {
    val MessageUIDAttr = requiredValue("messageUID", UID.serializer(), Indexing.UNIQUE)

    val ChunkedContentAttr = optionalValue("chunkedContent", ListSerializer(ChatMessageChunk.serializer()))
  }
}
