/*
 * Exposes a chat tool that reads a file by its project-relative path and returns the file's text
 * as the function response. It also produces a progress chunk while reading. Both paths resolve
 * the file through findFileByPath, so a path that fails to resolve makes evaluation throw but
 * simply yields no chunk.
 */
package fleet.ai.frontend.functions

import ai.grazie.llm.tools.LLMToolArgument
import ai.grazie.model.task.library.v2.chat.TasksChatFunctionResponseMessage
import fleet.ai.frontend.api.findFileByPath
import fleet.ai.frontend.api.internal.ChatMessageChunk
import fleet.api.readFile
import kotlinx.serialization.json.JsonObject

internal object ReadFileTool : AiFunctionTool(), AiToolChunkProducer {
  override val name: String = "read-file-content"
  override val description: String = "Reads file content"

  private val RelativePathArg = LLMToolArgument.string("path", "Relative to project root path")

  override fun schema(): JsonObject {
    return schema(
      RelativePathArg,
    )
  }

  override suspend fun doEvalSafe(values: JsonObject): TasksChatFunctionResponseMessage {
    val relativePath = RelativePathArg.required(values)
    val fileSystem = fileSystem ?: error("Filesystem is not available")
    val address = findFileByPath(relativePath) ?: error("File not found: $relativePath")
    // A failed read is rethrown by getOrThrow, and the bytes are decoded as UTF-8.
    return FunctionResponse(
      this,
      fileSystem.readFile(address.path).getOrThrow().decodeToString()
    )
  }

  override fun create(values: JsonObject): ChatMessageChunk? {
    // Uses optional rather than required, so a missing path gives no chunk instead of throwing.
    val relativePath = RelativePathArg.optional(values) ?: return null
    findFileByPath(relativePath) ?: return null
    return ChatMessageChunk.Function.PersistentProgress("Reading file…\n$relativePath")
  }
}
