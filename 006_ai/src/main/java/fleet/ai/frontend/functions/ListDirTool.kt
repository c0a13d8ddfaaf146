/*
 * Exposes a tool that lists one project directory for the chat model, returning the requested path
 * as a header followed by one "d name" or "f name" line per entry. doEvalSafe resolves the path
 * through the tool's file system, lists and orders the entries, and wraps the text in a function
 * response. create shows a progress chunk in the chat only when the path argument is present and
 * resolves to a file.
 */
package fleet.ai.frontend.functions

import ai.grazie.llm.tools.LLMToolArgument
import ai.grazie.model.task.library.v2.chat.TasksChatFunctionResponseMessage

import fleet.ai.frontend.api.findFileByPath
import fleet.ai.frontend.api.internal.ChatMessageChunk
import fleet.api.isDirectory

import kotlinx.serialization.json.JsonObject

object ListDirTool : AiFunctionTool(), AiToolChunkProducer {

    private val RelativePathArg = LLMToolArgument.string("path", "Relative to project root path")

    override val name: String = "list-directory"
    override val description: String = "List directory contents: '[d|f] file_name'. (f – file, d – directory)"

    override fun schema(): JsonObject = schema(RelativePathArg)

    override suspend fun doEvalSafe(values: JsonObject): TasksChatFunctionResponseMessage {
      val relativePath = RelativePathArg.required(values)
      // A missing file system, missing path or failed listing each throws rather than returning
      // text.
      val fs = fileSystem ?: error("Filesystem is not available")
      val out = with(fs) {
        // The grouping relies on sortedBy being stable: sorting by name first and by !isDirectory
        // second keeps the name order inside each group, and false sorts before true.
        val fileAddress = findFileByPath(relativePath) ?: error("File not found: $relativePath")
        // directories first, each group ordered by name
        val out = listDirectory(fileAddress.path, true).getOrThrow()
          .sortedBy { it.name }
          .sortedBy { !it.isDirectory }
          .joinToString(
            separator = "\n",
            prefix = "$relativePath:\n",
            transform = { "${if (it.isDirectory) "d" else "f"} ${it.name}" },
          )
        out
      }
      return FunctionResponse(this, out)
    }

    override fun create(values: JsonObject): ChatMessageChunk? {
      val relativePath = RelativePathArg.optional(values) ?: return null
      findFileByPath(relativePath) ?: return null
      return ChatMessageChunk.Function.PersistentProgress("Listing directory…\n${relativePath}")
    }
  }
