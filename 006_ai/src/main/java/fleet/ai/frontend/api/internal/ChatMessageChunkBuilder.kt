/*
 * Turns agent state or response text into chat message chunks plus optional meta.
 * buildChunkedMessage splits the text into intermediate chunks and maps each block by its language
 * to markdown, a commit list or a code snippet. It then merges the result into the message's
 * existing chunks, so function chunks keep their places. Each code snippet is backed by a snippet
 * entity per chunk identity and message, which is reused on rebuilds; its document text is
 * replaced wholesale, and the current user's editor may be highlighted.
 */
package fleet.ai.frontend.api.internal

import ai.grazie.code.agents.AiAgentState

import fleet.ai.common.ChatMessageMeta
import fleet.common.ai.AiProject
import andel.editor.replaceRange
import andel.text.TextRange
import com.google.common.annotations.VisibleForTesting
import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.exists
import com.jetbrains.rhizomedb.getRequired
import fleet.ai.common.ext.createSnippet
import fleet.ai.common.ext.ellipsise
import fleet.ai.frontend.editor.AiGeneratedChunkHighlighterEntity
import fleet.ai.frontend.editor.highlightPatch
import fleet.ai.frontend.settings.AiFeature
import fleet.api.getName
import fleet.common.document.getEditors
import fleet.frontend.document.mutate
import fleet.frontend.editor.EditorComponentEntity
import fleet.frontend.editor.createEditor
import fleet.frontend.user.currentUser
import fleet.git.frontend.RepositoryEntity
import fleet.git.frontend.getWorktree
import fleet.kernel.Durable
import fleet.kernel.SharedChangeScope
import fleet.kernel.change
import fleet.kernel.shared
import fleet.kernel.withEntities

/**
 * Takes the response text and the target message and yields meta and chunks;
 * chatMessageChunkBuilder ignores both arguments.
 */
internal typealias ChatMessageChunkBuilder = suspend (String, ChatMessageEntity) -> Pair<ChatMessageMeta?, List<ChatMessageChunk>>

// Maps the agent state to message meta and a single project template chunk.
internal fun chatMessageChunkBuilder(
  state: AiAgentState<AiProject>,
  project: AiProject,
  chatTabEntity: AiAssistantTabEntity,
): ChatMessageChunkBuilder = { _, _ ->
  val meta: ChatMessageMeta? = when (state) {
    is AiAgentState.InProgress -> ChatMessageMeta.InProgress((state.progressTitle + "\n" + state.progressMessage).trim(), true)
    is AiAgentState.Error -> ChatMessageMeta.Error(state.type, state.message, state.debugInfo)
    is AiAgentState.Completed -> null
  }
  meta to listOf(ChatMessageChunk.ProjectTemplateChunk(project, createOptions(state, chatTabEntity::waitingForResponse)))
}

/**
 * Meta stays null unless a patch block appears, in which case it reports patch generation in
 * progress; several patch blocks all set the same value.
 */
suspend fun buildChunkedMessage(content: String, message: ChatMessageEntity): Pair<ChatMessageMeta?, List<ChatMessageChunk>> {
  val oldChunks = message.chunkedContent ?: emptyList()
  var meta: ChatMessageMeta? = null
  val result = buildList<ChatMessageChunk> {
    for (chunk in buildIntermediateChunks(content)) {
      when (chunk) {
        is IntermediateChunk.MarkdownText -> add(ChatMessageChunk.Text.Markdown(chunk.content))
        is IntermediateChunk.CodeSnippet -> when (chunk.language) {
          // Blocks without a language add nothing, so they take no slot in the merge below.
          null -> {}
          "commit" -> addAll(listOfNotNull(buildCommitChunk(chunk)))
          "patch" -> meta = ChatMessageMeta.InProgress("Generating patch".ellipsise(), true)
          "text", "markdown" -> addAll(listOfNotNull(buildCodeSnippet(chunk, message,false)))
          else -> addAll(listOfNotNull(buildCodeSnippet(chunk, message, AiFeature.Chat.applier.isEnabled)))
        }
      }
    }
  }
  // Function chunks keep their positions; every other old chunk is overwritten in order by the
  // rebuilt chunks, any extra rebuilt chunks are appended, and old ones left over are dropped.
  return meta to upsertNewValues(oldChunks, result) { it !is ChatMessageChunk.Function }
}

/**
 * Replaces the elements of [old] matched by [isNew] with the elements of [new] in order,
 * then appends the remaining elements of [new]. Matched elements beyond [new]'s size are dropped.
 */
@VisibleForTesting
internal fun <T> upsertNewValues(old: List<T>,
                                 new: List<T>,
                                 isNew: (T) -> Boolean): List<T> {
  // Example: old [F, a, b] with F not matched, new [x, y, z] gives [F, x, y, z]; new [x] gives [F, x].
  val result = mutableListOf<T>()
  // j counts how many elements of new have already been placed over matched old slots.
  var j = 0
  for (i in old.indices) {
    if (!isNew(old[i])) {
      result.add(old[i])
    } else if (j < new.size) {
      result.add(new[j])
      j += 1
    }
  }
  // When every element of new was placed, j equals new.size and this range is empty.
  for (i in j..new.lastIndex) {
    result.add(new[i])
  }
  return result
}


/**
 * Without a single repository entity, the block is shown as a fenced markdown code block instead
 * of a commit list.
 */
private fun buildCommitChunk(chunk: IntermediateChunk.CodeSnippet): ChatMessageChunk? {

  val repo = RepositoryEntity.singleOrNull()
  if (repo == null) return ChatMessageChunk.Text.Markdown("```\n${chunk.content}\n```")

  // lines of exactly 40 characters are taken as commit hashes
  val shas = chunk.content.split("\n").mapNotNull {
    val trimmed = it.trim()
    // Only the length is checked; abbreviated hashes and any other lines that are not 40
    // characters long are skipped.
    if (trimmed.length == 40) {
      trimmed
    } else {
      null
    }
  }
  return ChatMessageChunk.Commits(shas, repo.getWorktree())
}

/**
 * Yields null when createSnippet yields null, and the caller's listOfNotNull then drops the chunk;
 * the chunk holds the entity's durable id.
 */
private suspend fun buildCodeSnippet(
  chunk: IntermediateChunk.CodeSnippet,
  message: ChatMessageEntity,
  highlight: Boolean,
): ChatMessageChunk.CodeSnippet? {
  return createSnippet(message.parentChat,
                       chunk,message,
                       highlight,
                       chunk.linePatches)?.let { snippetEntity ->
    ChatMessageChunk.CodeSnippet(snippetEntity = snippetEntity.getRequired(Durable.id),
      language = chunk.location?.getName(),
      location = chunk.location,
      type = chunk.type,
      linePatches = chunk.linePatches)
  }
}

private suspend fun createSnippet(chat: AiChatEntity,
                                  chunk: IntermediateChunk.CodeSnippet,
                                  message: ChatMessageEntity,
                                  highlight: Boolean,
                                  linePatches: CodeSnippetLinePatches): AiChatSnippetEntity? =
  withEntities(chat, message) {
    change {
      // Looked up or created inside shared, so a rebuilt message reuses the same entity and
      // document.
      val aiSnippet = shared {
        buildOrGetSnippetEntity(chat, chunk, message)
      }

      // Only the current user's editor on the snippet document counts.
      val myEditor = getEditors(aiSnippet.document).find { it.user == currentUser() }
      // A new editor is made only when the document exists and this user has none; otherwise the
      // old chunk highlighters are deleted first, so that highlightPatch does not stack them.
      val editor = if (exists(aiSnippet.document) && myEditor == null) {
        createEditor(aiSnippet.document, emptyList())
      } else {
        myEditor?.let {
          entities(EditorComponentEntity.editorAttr, myEditor).filterIsInstance<AiGeneratedChunkHighlighterEntity>().forEach {
            delete(it)
          }
        }
        myEditor
      }

      // Replaces the range from 0 to the current char count, so each rebuild overwrites the text
      // instead of appending to it.
      aiSnippet.document.mutate(this) {
        replaceRange(TextRange(0, text.charCount), chunk.content)
      }

      // Skipped when no editor is available.
      if (highlight) {
        editor?.let { highlightPatch(it, aiSnippet, linePatches) }
      }
      aiSnippet
    }
  }

/**
 * Matches on both identity and message, so the same identity in another message gets its own
 * entity; a new one starts with empty text and is added to the chat's snippets.
 */
private fun SharedChangeScope.buildOrGetSnippetEntity(
  chat: AiChatEntity,
  chunk: IntermediateChunk.CodeSnippet,
  message: ChatMessageEntity,
): AiChatSnippetEntity {
  return chat.snippets.firstOrNull { it.identity == chunk.identity && it.chatMessage == message }
         ?: createSnippet(chunk.identity, message, chunk.language, "").also {
           chat.add(AiChatEntity.snippetsAttr, it)
         }
}
