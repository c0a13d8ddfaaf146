/*
 * Helpers for the LLM tool API that wrap a text result as a function-response message carrying the
 * tool's name and read tool arguments from JSON. The top-level forms delegate to the extensions,
 * with JvmName keeping JVM names apart.
 */
package fleet.ai.frontend.functions

import ai.grazie.llm.tools.LLMFunctionTool
import ai.grazie.llm.tools.LLMToolArgument
import ai.grazie.model.task.library.v2.chat.TasksChatFunctionResponseMessage
import kotlinx.serialization.json.JsonObject

fun LLMFunctionTool.FunctionResponse(content: String): TasksChatFunctionResponseMessage {
  return TasksChatFunctionResponseMessage(this.name, content)
}

fun <T> LLMToolArgument<T>.required(values: JsonObject): T {
  return this.get(values).getOrThrow()
}

fun <T> LLMToolArgument<T>.optional(values: JsonObject): T? {
  // runCatching also catches an exception thrown by get itself, so that and a failed result both
  // become null.
  return this.runCatching { get(values).getOrNull() }.getOrNull()
}

/** What [function] gives back to the model. */
@JvmName("functionResponseOf")
fun FunctionResponse(function: LLMFunctionTool, payload: String): TasksChatFunctionResponseMessage = function.FunctionResponse(payload)

@JvmName("requiredOf")
fun <T> required(argument: LLMToolArgument<T>, values: JsonObject): T = argument.required(values)

@JvmName("optionalOf")
fun <T> optional(argument: LLMToolArgument<T>, values: JsonObject): T? = argument.optional(values)

@JvmName("requiredIn")
fun <T> JsonObject.required(argument: LLMToolArgument<T>): T = argument.required(this)
