/*
 * Exposes the focused file's path and contents as a chat tool that takes no arguments. It ignores
 * values and wraps getCurrentOpenedFileImpl's result in a FunctionResponse.
 */
package fleet.ai.frontend.functions

import ai.grazie.model.task.library.v2.chat.TasksChatFunctionResponseMessage
import kotlinx.serialization.json.JsonObject

internal object GetCurrentOpenedFileTool : AiFunctionTool() {
  override val name = "get-current-opened-file"

  override val description = "Returns the file path and contents of the currently opened and focused file."

  override suspend fun doEvalSafe(values: JsonObject): TasksChatFunctionResponseMessage {
    return FunctionResponse(this, getCurrentOpenedFileImpl())
  }
}
