/*
 * Defines a chat tool that runs an IDE action by id, optionally with typed text, and returns
 * invokeActionImpl's result in a FunctionResponse. Both arguments are declared once and serve
 * twice: schema() advertises them and doEvalSafe reads them back from values.
 */
package fleet.ai.frontend.functions

import ai.grazie.llm.tools.LLMToolArgument
import ai.grazie.model.task.library.v2.chat.TasksChatMessage
import kotlinx.serialization.json.JsonObject

internal object InvokeActionTool : AiFunctionTool() {
  override val name: String get() = "invoke_action"

  override val description: String = buildString {
    appendLine("Invoke an action inside the IDE.")
    appendLine("Runs a given action and returns whether the call was successful or not.")
    appendLine()
    appendLine("Call this function if you need to invoke an action to satisfy user request.")
    appendLine("Don't hesitate to invoke this function several times in a row to achieve")
    appendLine("the needed context. For example, to fulfill the request \"copy next three lines\"")
    appendLine("in an editor, invoke \"shift-arrow-down\" action three times, then invoke action")
    // Uses append rather than appendLine so the description ends without a trailing newline.
    append("\"copy\" once.")
  }

  /**
   * The list of available actions comes from actionSchema and is embedded in this argument's
   * description text.
   */
  private val actionIdArg = LLMToolArgument.string(
    "actionId",
    "Id of the action. Available actions: \n\n" + actionSchema
  )

  private val typedTextArg = LLMToolArgument.string(
    "typedText",
    "Text to type. Will be passed as value to 'elnovia.model/typed-text' action context. Optional."
  ).nullable

  override suspend fun doEvalSafe(values: JsonObject): TasksChatMessage {
    val actionId = actionIdArg.required(values)
    // Because the argument is nullable, an absent value is read here as null.
    val typedText = typedTextArg.optional(values)
    return FunctionResponse(this, invokeActionImpl(actionId, typedText))
  }

  override fun schema(): JsonObject {
    return schema(actionIdArg, typedTextArg)
  }
}
