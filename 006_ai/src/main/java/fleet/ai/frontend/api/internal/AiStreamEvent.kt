/*
 * Models what a streamed AI chat response can yield: text, errors, function calls with their
 * results, and task calls. Because the hierarchy is sealed, a `when` over it can cover every case
 * without an else branch.
 */
package fleet.ai.frontend.api.internal

import ai.grazie.llm.tools.LLMFunctionTool
import ai.grazie.model.task.exec.TaskParameters
import ai.grazie.model.task.id.TaskID
import kotlinx.serialization.json.JsonObject

internal sealed interface AiStreamEvent {
  data class AiMessage(val message: String) : AiStreamEvent

  sealed interface AiError : AiStreamEvent {
    fun message(): String

    data class ExceededLimitOfFunctionCalls(val limit: Int) : AiError {
      override fun message(): String = "Too many function calls $limit"
    }

    data class TypedError(val type: String?, val message: String?, val code: Int? = null) : AiError {
      /**
       * Both fields may be null and then print as "null", giving for example "null: null"; code is
       * not included in the message.
       */
      override fun message(): String = "$type: $message"
    }

    data class UnexpectedError(val message: String) : AiError {
      override fun message(): String = "Unexpected error: $message"
    }
  }

  sealed interface AiFunctionEvent : AiStreamEvent {
    data class AiFunctionCall(val function: LLMFunctionTool, val args: JsonObject) : AiFunctionEvent

    data class AiFunctionResponse(val function: LLMFunctionTool, val result: Result<String>) : AiFunctionEvent {
      /**
       * A success gives its string; a failure gives the exception's message, or "Error" when that
       * message is null.
       */
      val resultOrError: String
        get() = result.getOrNull()
        ?: result.exceptionOrNull()?.message ?: "Error"
    }
  }

  data class AiTaskCall(val id: TaskID, val parameters: TaskParameters) : AiStreamEvent
}
