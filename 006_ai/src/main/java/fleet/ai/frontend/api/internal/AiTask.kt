/*
 * Describes one chat request: its messages, the tools offered and a cap on function or task calls
 * that defaults to 3. toGrazieTask builds the gateway's chat TaskCall from the messages and tools,
 * dropping any message that toLLMChatMessage maps to null.
 */
package fleet.ai.frontend.api.internal

import ai.grazie.llm.tools.LLMFunctionTool
import ai.grazie.model.task.exec.TaskCall
import ai.grazie.model.task.library.v2.chat.chatTaskCall

internal data class AiTask(
  val messages: List<AiChatMessage>,
  val functions: List<LLMFunctionTool> = listOf(),
  val maxFunctionOrTaskCalls: Int = DEFAULT_MAX_FUNCTION_OR_TASK_CALLS) {

  companion object {
    const val DEFAULT_MAX_FUNCTION_OR_TASK_CALLS: Int = 3
  }
}

/** The task as the gateway's chat task takes it. */
internal fun AiTask.toGrazieTask(): TaskCall = chatTaskCall(messages.mapNotNull { it.toLLMChatMessage() }, functions.map { it.llmFunction() })
