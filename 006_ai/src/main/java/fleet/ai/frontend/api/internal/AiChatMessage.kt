/*
 * Defines the chat's own message model and converts it to and from the Grazie LLM chat messages.
 * Each subclass of the sealed hierarchy fixes its own role. Text messages carry only content,
 * function calls and responses also carry a function name, and a task message carries a task id
 * with its parameters. Conversion to the LLM form returns null for task messages. Conversion back
 * maps each LLM kind to exactly one chat message, so a task message arises only from a TaskCall.
 */
package fleet.ai.frontend.api.internal

import ai.grazie.model.llm.chat.v5.LLMChatAssistantMessage
import ai.grazie.model.llm.chat.v5.LLMChatFunctionMessage
import ai.grazie.model.llm.chat.v5.LLMChatMessage
import ai.grazie.model.llm.chat.v5.LLMChatSystemMessage
import ai.grazie.model.llm.chat.v5.LLMChatUserMessage
import ai.grazie.model.task.exec.TaskCall
import ai.grazie.model.task.exec.TaskParameters
import ai.grazie.model.task.id.TaskID
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/**
 * Function is the role of a function response only; a function call reports Assistant, because the
 * model wrote it as part of its answer.
 */
enum class AiChatRole { System, User, Assistant, Function, Task }

/**
 * Sealed and serializable, so every subclass is encoded polymorphically through the one serializer
 * of this base class.
 */
@Serializable
sealed class AiChatMessage {
  abstract val role: AiChatRole
}

@Serializable
sealed class AiChatTextMessage : AiChatMessage() {
  abstract val content: String
}

@Serializable
data class AiChatSystemMessage(override val content: String) : AiChatTextMessage() {
  override val role: AiChatRole get() = AiChatRole.System
}

@Serializable
data class AiChatUserMessage(override val content: String) : AiChatTextMessage() {
  override val role: AiChatRole get() = AiChatRole.User
}

@Serializable
data class AiChatAssistantMessage(override val content: String) : AiChatTextMessage() {
  override val role: AiChatRole get() = AiChatRole.Assistant
}

/** The model's call of [functionName]; [content] holds the call's JSON arguments. */
@Serializable
data class AiChatFunctionCallMessage(val functionName: String, val content: String) : AiChatMessage() {
  /**
   * Assistant rather than Function: the call becomes an LLM assistant message with an empty text
   * and the call attached.
   */
  override val role: AiChatRole get() = AiChatRole.Assistant
}

/** What [functionName] gave back to the model. */
@Serializable
data class AiChatFunctionResponseMessage(val functionName: String, val content: String) : AiChatMessage() {
  override val role: AiChatRole get() = AiChatRole.Function
  /**
   * Another name for content; both read the same string.
   */
  val result: String get() = content
}

@Serializable
data class AiChatTaskMessage(val id: TaskID, val parameters: TaskParameters) : AiChatMessage() {
  override val role: AiChatRole get() = AiChatRole.Task
}

/**
 * The polymorphic serializer of the whole sealed hierarchy, offered as a function for callers that
 * need a serializer value.
 */
fun AiChatMessageSerializer(): KSerializer<AiChatMessage> = AiChatMessage.serializer()

/** The message as the LLM chat sends it; a task message has no such form. */
fun AiChatMessage.toLLMChatMessage(): LLMChatMessage? = when (this) {
  is AiChatSystemMessage -> LLMChatSystemMessage(content)
  is AiChatUserMessage -> LLMChatUserMessage(content)
  is AiChatAssistantMessage -> LLMChatAssistantMessage(content)
  is AiChatFunctionCallMessage -> LLMChatAssistantMessage("", LLMChatAssistantMessage.FunctionCall(functionName, content))
  is AiChatFunctionResponseMessage -> LLMChatFunctionMessage(functionName, content)
  is AiChatTaskMessage -> null
}

/**
 * An assistant message with a function call becomes a call message and loses its text; without a
 * call, its text becomes a plain assistant message. For example, AiChatFunctionCallMessage("f",
 * "{}") becomes an assistant message with text "" and call f, and that maps back to the same call
 * message.
 */
fun LLMChatMessage.toAiChatMessage(): AiChatMessage = when (this) {
  is LLMChatSystemMessage -> AiChatSystemMessage(content)
  is LLMChatUserMessage -> AiChatUserMessage(content)
  is LLMChatAssistantMessage -> functionCall?.let { AiChatFunctionCallMessage(it.functionName, it.content) } ?: AiChatAssistantMessage(content)
  is LLMChatFunctionMessage -> AiChatFunctionResponseMessage(functionName, content)
}

/**
 * Task calls have no LLM chat form, so this is the only way they enter the chat model.
 */
fun TaskCall.toAiChatMessage(): AiChatMessage = AiChatTaskMessage(id, parameters)
