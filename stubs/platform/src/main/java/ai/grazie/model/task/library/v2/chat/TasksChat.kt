// Stand-in for the LLM gateway's task-chat messages: what a tool gives back to the model.
package ai.grazie.model.task.library.v2.chat

import ai.grazie.model.task.exec.TaskCall
import ai.grazie.model.task.exec.TaskParameters
import ai.grazie.model.task.id.TaskID

sealed class TasksChatMessage

/** A tool's answer to the model's call of [name]. */
data class TasksChatFunctionResponseMessage(val name: String, val content: String) : TasksChatMessage() {
  val result: String get() = content
}

/** A tool's answer that is a task for the gateway to run. */
data class TasksChatTaskMessage(val id: TaskID, val parameters: TaskParameters) : TasksChatMessage()

fun TaskCall.toTaskMessage(): TasksChatTaskMessage = TasksChatTaskMessage(id, parameters)

/** The task that answers a chat with these functions offered, as the gateway's chat task takes it. */
fun chatTaskCall(messages: List<ai.grazie.model.llm.chat.v5.LLMChatMessage>, functions: List<ai.grazie.model.llm.chat.function.LLMFunction>): TaskCall =
  TaskCall(ai.grazie.model.task.id.TaskID(CHAT_TASK), ai.grazie.model.task.exec.TaskParameters(mapOf(
    "messages" to kotlinx.serialization.json.Json.encodeToString(messages.map(::encode)),
    "functions" to kotlinx.serialization.json.Json.encodeToString(functions),
  )))

const val CHAT_TASK = "llm/chat"

private fun encode(message: ai.grazie.model.llm.chat.v5.LLMChatMessage): List<String?> = when (message) {
  is ai.grazie.model.llm.chat.v5.LLMChatAssistantMessage -> listOf(message.role.name, message.content, message.functionCall?.functionName, message.functionCall?.content)
  is ai.grazie.model.llm.chat.v5.LLMChatFunctionMessage -> listOf(message.role.name, message.content, message.functionName, null)
  else -> listOf(message.role.name, message.content, null, null)
}

/** The chat messages of a chat task's parameters. */
fun chatTaskMessages(parameters: ai.grazie.model.task.exec.TaskParameters): List<ai.grazie.model.llm.chat.v5.LLMChatMessage> =
  kotlinx.serialization.json.Json.decodeFromString<List<List<String?>>>(parameters.attributes["messages"] ?: "[]").map { (role, content, name, arguments) ->
    when (role) {
      "System" -> ai.grazie.model.llm.chat.v5.LLMChatSystemMessage(content.orEmpty())
      "User" -> ai.grazie.model.llm.chat.v5.LLMChatUserMessage(content.orEmpty())
      "Function" -> ai.grazie.model.llm.chat.v5.LLMChatFunctionMessage(name.orEmpty(), content.orEmpty())
      else -> ai.grazie.model.llm.chat.v5.LLMChatAssistantMessage(content.orEmpty(), name?.let { ai.grazie.model.llm.chat.v5.LLMChatAssistantMessage.FunctionCall(it, arguments.orEmpty()) })
    }
  }

fun chatTaskFunctions(parameters: ai.grazie.model.task.exec.TaskParameters): List<ai.grazie.model.llm.chat.function.LLMFunction> =
  kotlinx.serialization.json.Json.decodeFromString(parameters.attributes["functions"] ?: "[]")
