/*
 * Asks a cheap LLM model whether the newest user turn in an AI chat continues a known subject
 * thread or starts a new one, then stores the answer in the database. assignThread builds two
 * prompts: a system prompt listing the chat's threads, and a user prompt holding the current
 * thread's history. It sends them synchronously and parses the first code snippet of the reply
 * into key=value properties. If the returned id matches one of the chat's threads, selectThread
 * updates and selects it; otherwise createThread makes a new one. Both write inside change/shared,
 * setting the chat's current thread and name and tagging the latest messages.
 */
package fleet.ai.frontend.functions

import ai.grazie.model.llm.chat.LLMChatRole
import com.jetbrains.rhizomedb.entities
import fleet.ai.common.prompt
import fleet.ai.common.prompts.cheapActionModelId
import fleet.ai.common.system
import fleet.ai.common.user
import fleet.ai.frontend.api.internal.AiChatEntity
import fleet.ai.frontend.api.internal.AiChatMessage
import fleet.ai.frontend.api.internal.ChatThreadEntity
import fleet.ai.frontend.api.internal.IntermediateChunk
import fleet.ai.frontend.api.internal.buildIntermediateChunks
import fleet.ai.frontend.api.internal.historyByCurrentThread
import fleet.ai.frontend.api.internal.messages
import fleet.ai.frontend.api.internal.toLLMChatMessage
import fleet.ai.frontend.api.requestLlmSync
import fleet.kernel.change
import fleet.kernel.shared
import fleet.util.UID

/**
 * Returns the raw model reply in a Result, and the thread writes run only on success. A reply
 * without a snippet yields an empty map, and createThread then returns early because name is
 * missing.
 */
suspend fun assignThread(chat: AiChatEntity): Result<String> {
  val prompt = prompt(cheapActionModelId, "assign thread") {
    system(assignThreadSystemPrompt(chat))
    user(userHistoryPrompt(chat))
  }
  val response = requestLlmSync(prompt)
  return response.onSuccess { content ->
    val properties: Map<String, String> =
      buildIntermediateChunks(content)
        .filterIsInstance<IntermediateChunk.CodeSnippet>()
        .firstOrNull()
        ?.let { snippet: IntermediateChunk.CodeSnippet -> toProperties(snippet) }
      ?: mapOf()
    val id =
      properties["id"]?.toIntOrNull()
    // Only threads whose parent is this chat are searched, so an id from another chat also leads
    // to createThread.
    val existedThread =
      entities(ChatThreadEntity.ParentChatAttr, chat)
        .find { it.eid == id }
    if (existedThread == null) {
      createThread(properties, chat)
    }
    else {
      selectThread(properties, chat)
    }
  }
}

private suspend fun selectThread(properties: Map<String, String>, chat: AiChatEntity) {
  // The thread is looked up again from the properties, and the function returns silently if the id
  // does not parse or matches no thread of the chat.
  val id = properties["id"]?.toIntOrNull() ?: return
  val thread: ChatThreadEntity = entities(ChatThreadEntity.ParentChatAttr, chat)
                                   .find { it.eid == id }
                                 ?: return
  val name = properties["name"]
  val summary = properties["summary"]
  val searchTags = properties["searchTags"]?.let { tags -> getTags(tags) }

  val messages = chat.messages()

  change {
    shared {
      // The Elvis fallbacks keep the stored values for any key the model omitted; for example, a
      // reply with only id=3 changes nothing but the selection.
      thread.name = name ?: thread.name
      thread.summary = summary ?: thread.summary
      thread.searchTags = searchTags ?: thread.searchTags

      chat.currentThread = thread
      chat.name = thread.name
      // The newest message is always tagged, and the one before it only when it is a user message;
      // for example, [user, assistant] tags both.
      messages[messages.lastIndex].setThread(thread)
      messages.getOrNull(messages.lastIndex - 1)?.takeIf { it.isUserMsg }?.setThread(thread, false)
    }
  }
}

private suspend fun createThread(properties: Map<String, String>, chat: AiChatEntity) {
  // Both name and summary are required; if either is missing, no thread is created and the chat is
  // left unchanged.
  val name = properties["name"] ?: return
  val summary = properties["summary"] ?: return

  val messages = chat.messages()

  change {
    shared {
      // Search tags are the name split on single spaces, so "Bash grep script" gives three tags.
      val newThread = ChatThreadEntity(
        UID.random(),
        chat,
        name,
        summary,
        name.split(" ")
      )

      chat.currentThread = newThread
      chat.name = newThread.name

      // The last user message is tagged with true. takeLastWhile then walks back from the end
      // until it reaches a user message, so [u, a, u, a, a] tags the final u and the two trailing
      // a messages.
      messages.lastOrNull { it.isUserMsg }?.setThread(newThread, true)

      messages
        .takeLastWhile { !it.isUserMsg }
        .forEach { msg ->
          msg.setThread(newThread)
        }
    }
  }
}

private fun userHistoryPrompt(chat: AiChatEntity): String = buildString {
  // Only user and assistant turns with nonblank content from the current thread's history are
  // kept.
  val chatHistory = chat.historyByCurrentThread()
    .mapNotNull(AiChatMessage::toLLMChatMessage)
    .filter { it.role == LLMChatRole.User || it.role == LLMChatRole.Assistant }
    .filter { !it.content.isNullOrBlank() }
  appendLine("Conversation:")
  for (chatMessage in chatHistory) {
    // User turns become u1 and every other kept role becomes u2, matching the labels the system
    // prompt describes.
    when (chatMessage.role) {
      LLMChatRole.User -> {
        appendLine("u1:${chatMessage.content}")
      }
      else -> {
        appendLine("u2:${chatMessage.content}")
      }
    }
  }
}

private fun assignThreadSystemPrompt(chat: AiChatEntity): String {
    val threads = entities(ChatThreadEntity.ParentChatAttr, chat)
    val currentThread = chat.currentThread?.name?.let { "'$it'" } ?: "<none>"
    return """
        |You are the best linguist AI Assistant. You will be provided with chat history between 2 users.
        |Your task is to determine if new user (u1) question follows previous subject or u1 started a new subject.
        |
        |# ALWAYS answer with new chat subject when:
        |- new conversation starts 
        |- current subject is <none>
        |- user ask question irrelevant to current subject or previous subjects
        |# Select previous subject when:
        |- user ask question relevant to previous subject
        |
        |Current subject: $currentThread
        |Current conversation subjects with their ids: ${threads.isEmpty().let { if (it) "<none>" else "" }}
        |${threads.joinToString("\n") { "id=${it.eid} - ${it.name}" }}
        |
        |# Before answering ALWAYS briefly analyse if user message 
        |- starts new subject
        |- continues current subject
        |- returns to previous subject
        |
        |# Example 1:
        |User:
        |History:
        |u1:[asks about current project]
        |u2:[answers about current project]
        |u1:[asks to write bash script with grep unrelated to current project]
        |Assistant:
        |Bash scripts is unrelated to current project.
        |```subject
        |name=[name of new subject for bash script (at most 3 words)]
        |summary=[summary of the generated bash script logic]
        |```
        |
        |# Example 2:
        |User:
        |History:
        |u1:[asks about some python algorithm implementation]
        |u2:[answers with algorithm implementation]
        |u1:[makes clarification]
        |Assistant:
        |Clarification is relevant to previous subject.
        |```subject
        |id=[previous subject id]
        |name=[adjusted subject name if needed]
        |summary=[summary of the subject in one sentence]
        |searchTags=[key words to search for content of the conversation separated by '|']
        |```
        """.trimMargin()
}

/**
 * Keys and values are not trimmed, and a later duplicate key overwrites an earlier one in toMap.
 */
private fun toProperties(snippet: IntermediateChunk.CodeSnippet): Map<String, String> {
  return snippet.content.split("\n")
    .mapNotNull { line ->
      val keyValue = line.split("=")
      // Only lines with exactly one '=' survive, so "summary=a=b" splits into three parts and is
      // dropped.
      when (keyValue.size) {
        2 -> keyValue[0] to keyValue[1]
        else -> null
      }
    }.toMap()
}

/**
 * Returns null when no nonblank tag remains, so selectThread keeps the existing tags; for example,
 * "a| b ||" gives [a, b].
 */
private fun getTags(tags: String): List<String>? {
  return tags.split("|")
    .map { it.trim() }
    .filter(String::isNotBlank)
    .takeIf(List<String>::isNotEmpty)
}
