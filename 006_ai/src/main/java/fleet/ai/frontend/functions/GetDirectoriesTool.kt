/*
 * Defines a chat tool that takes one string argument, directoryPath, and returns the text that
 * getDirectoriesImpl produces for it. DirectoryPathArg is declared once and used twice: schema()
 * advertises it, and doEvalSafe reads it back from the call's values. This keeps the parameter
 * name in the schema and the parsed key identical.
 */
package fleet.ai.frontend.functions

import ai.grazie.llm.tools.LLMToolArgument
import ai.grazie.model.task.library.v2.chat.TasksChatFunctionResponseMessage
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
internal object GetDirectoriesTool : AiFunctionTool() {
  override val name: String = "get-directories"

  override val description: String =
    """
        This function finds and returns the deepest directory paths within a directory tree, up to a maximum depth specified by 4.
        It uses Depth-First Search (DFS) to explore the directories.
        Note that it won't return anything if the input is the root directory of the project.
        Use this function when you need to obtain the deepest directory paths, but no deeper than 4.
    """.trimIndent()


  private val DirectoryPathArg =
    LLMToolArgument.string(
      "directoryPath",
      "The absolute path to a subdirectory within the project. This path must not be the project's root directory."
    )

  /**
   * Lists only DirectoryPathArg, so the model sees a single parameter.
   */
  override fun schema(): JsonObject {
    return schema(DirectoryPathArg)
  }

  override suspend fun doEvalSafe(values: JsonObject): TasksChatFunctionResponseMessage {
    // Read as a required argument through the same object that built the schema.
    val directoryPath = DirectoryPathArg.required(values)
    return FunctionResponse(this, getDirectoriesImpl(directoryPath))
  }
}
