/*
 * Wraps getVisibleCode's result as the reply of a chat tool that takes no arguments. The incoming
 * values are never read.
 */
package fleet.ai.frontend.functions

import ai.grazie.model.task.library.v2.chat.TasksChatFunctionResponseMessage
import kotlinx.serialization.json.JsonObject

internal object GetVisibleCodeTool : AiFunctionTool() {
  override val name: String = "get-visible-code"

  override val description: String = "Returns the code visible in current focused editor."

  override suspend fun doEvalSafe(values: JsonObject): TasksChatFunctionResponseMessage {
    return FunctionResponse(this, getVisibleCode())
  }
}
