/*
 * Creates and queries chat data in a rhizomedb store. The query extensions follow reverse
 * references: from a chat to its threads through ParentChatAttr, and from a thread to its
 * components through ThreadAttr. The factories on SharedChangeScope each wrap entity creation in
 * withKey with the given key. Each component factory sets its own attributes, then calls the
 * private init to stamp the storage key, creation time, current thread, parent chat and flags.
 */
package fleet.ai.frontend.api.internal

import com.jetbrains.rhizomedb.EntityBuilder
import com.jetbrains.rhizomedb.entities
import fleet.ai.common.AiChatSnippetAttach
import fleet.ai.common.ChatMessageMeta
import fleet.api.FileAddress
import fleet.common.workspaceDbStorageKey
import fleet.kernel.Durable
import fleet.kernel.SharedChangeScope
import fleet.kernel.withKey
import fleet.util.UID

fun AiChatEntity.threads(): Set<ChatThreadEntity> {
  return entities(ChatThreadEntity.ParentChatAttr, this)
}

fun ChatThreadEntity.messages(): Set<ChatComponentEntity> {
  return entities(ChatComponentEntity.ThreadAttr, this)
}

fun ChatThreadEntity.lastUpdateTime(): Long {
  // Returns the newest component time, or 0 when the thread has no messages; for example,
  // components at 100 and 250 give 250.
  return messages().maxOfOrNull { x -> x.time } ?: 0L
}

fun SharedChangeScope.ChatThreadEntity(uid: UID, chat: AiChatEntity, name: String, summary: String, searchTags: List<String>): ChatThreadEntity {
  return withKey(uid) {
    new(ChatThreadEntity) {
      it[ChatThreadEntity.NameAttr] = name
      it[ChatThreadEntity.ParentChatAttr] = chat
      it[ChatThreadEntity.SummaryAttr] = summary
      it[ChatThreadEntity.SearchTagsAttr] = searchTags
      // The thread gets the same workspace storage key that init gives every component.
      it[Durable.storageKeyAttr] = workspaceDbStorageKey
    }
  }
}

fun SharedChangeScope.ChatSnippetAttachmentEntity(uid: UID, attachment: AiChatSnippetAttach, parentChat: AiChatEntity, snippet: AiChatSnippetEntity, iconKey: String? = null, hidden: Boolean = false): ChatSnippetAttachmentEntity {
  return withKey(uid) {
    new(ChatSnippetAttachmentEntity) {
      it[ChatSnippetAttachmentEntity.attachmentAttr] = attachment
      it[ChatSnippetAttachmentEntity.snippetAttr] = snippet
      it[ChatSnippetAttachmentEntity.iconKeyAttr] = iconKey
      // Snippet attachments are always created as finished.
      it.init(parentChat, hidden, true)
    }
  }
}

fun SharedChangeScope.ChatAgentMessageEntity(uid: UID, parentChat: AiChatEntity, messageChunked: List<ChatMessageChunk>, meta: ChatMessageMeta?, data: AiAgentData, finished: Boolean): ChatAgentMessageEntity {
  return withKey(uid) {
    new(ChatAgentMessageEntity) {
      it[ChatMetaComponentEntity.MetaAttr] = meta
      it[ChatAgentMessageEntity.chunkedContentAttr] = messageChunked
      it[ChatAgentMessageEntity.agentDataAttr] = data
      // init assigns FinishedAttr again from the same finished argument, so the two writes agree.
      it[ChatComponentEntity.FinishedAttr] = finished
      it.init(parentChat, false, finished)
    }
  }
}

fun SharedChangeScope.ChatMessageEntity(message: AiChatMessage, chunkedContent: List<ChatMessageChunk>?, parentChat: AiChatEntity, messageUID: UID, meta: ChatMessageMeta? = null, hidden: Boolean = false, finished: Boolean = true): ChatMessageEntity {
  return withKey(messageUID) {
    new(ChatMessageEntity) {
      it[ChatMessageEntity.ChunkedContentAttr] = chunkedContent
      it[ChatPayloadComponentEntity.MessageAttr] = message
      // The UID serves as the withKey key and is also stored as an attribute.
      it[ChatMessageEntity.MessageUIDAttr] = messageUID
      it[ChatMetaComponentEntity.MetaAttr] = meta
      it.init(parentChat, hidden, finished)
    }
  }
}

fun SharedChangeScope.ChatCommitWidgetEntity(
  oids: List<String>,
  repositoryRoot: FileAddress,
  parentChat: AiChatEntity,
  message: AiChatMessage,
  hidden: Boolean = false,
  meta: ChatMessageMeta?,
): ChatCommitWidgetEntity {
  // The oids list itself is the key, not a UID, so the same list of commits passes the same key.
  return withKey(oids) {
    new(ChatCommitWidgetEntity) {
      it[ChatCommitWidgetEntity.oidsAttr] = oids
      it[ChatCommitWidgetEntity.repositoryRootAttr] = repositoryRoot
      it[ChatPayloadComponentEntity.MessageAttr] = message
      it[ChatMetaComponentEntity.MetaAttr] = meta
      it.init(parentChat, hidden, true)
    }
  }
}

// Sets the attributes shared by every chat component: storage, timestamp, thread and parent chat, flags.
private fun EntityBuilder.Target<out ChatComponentEntity>.init(parentChat: AiChatEntity, hidden: Boolean, finished: Boolean) {
  this[Durable.storageKeyAttr] = workspaceDbStorageKey
  // Wall-clock milliseconds at build time; lastUpdateTime takes the maximum of these values.
  this[ChatComponentEntity.TimeAttr] = System.currentTimeMillis()
  // The component joins whichever thread is current when it is built; ChatThreadEntity.messages()
  // then finds it through this attribute.
  this[ChatComponentEntity.ThreadAttr] = parentChat.currentThread
  this[ChatComponentEntity.ParentChatAttr] = parentChat
  this[ChatComponentEntity.HiddenAttr] = hidden
  this[ChatComponentEntity.FinishedAttr] = finished
}
