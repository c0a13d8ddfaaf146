/*
 * Agent tool that adds an empty file to an AiProject. validate first rejects any path already
 * present in the content map. doEvalSafe then registers the path as a file and returns a copy
 * whose content maps it to an empty string.
 */
package fleet.ai.frontend.api.agent.project

import ai.grazie.llm.tools.LLMToolArgument

import fleet.ai.frontend.functions.AiAgentTool
import fleet.ai.frontend.functions.required
import fleet.common.ai.AiProject
import fleet.common.ai.addPath
import fleet.util.async.catching

import kotlinx.serialization.json.JsonObject

internal object CreateFileTool : AiAgentTool<AiProject>() {
    override val name: String = "Create_file"

    private val PathArg = LLMToolArgument.string(
        "path",
        "Path of the file including file name with extension"
    )

    override val description: String = "Creates file on the filesystem"

    override fun schema(): JsonObject = schema(PathArg)

    override suspend fun validate(context: AiProject, values: JsonObject): Result<Unit> =
        catching {
            val path = required(PathArg, values)
            // A failed check throws, and catching turns that into the Result returned here.
            check(!context.content.containsKey(path)) { "File on path '$path' already exists" }
        }

    override suspend fun doEvalSafe(context: AiProject, values: JsonObject): AiProject {
        val path = required(PathArg, values)
        return context.addPath(path, isFile = true)
            .copy(content = context.content + (path to ""))
    }
}
