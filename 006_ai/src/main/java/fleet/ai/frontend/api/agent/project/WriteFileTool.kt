/*
 * Defines an agent tool that overwrites a file already in the project. Validation accepts only
 * paths found in the content map, and evaluation records the path via addPath with true and stores
 * the new text under that path.
 */
package fleet.ai.frontend.api.agent.project

import ai.grazie.llm.tools.LLMToolArgument
import fleet.ai.frontend.functions.AiAgentTool
import fleet.ai.frontend.functions.required
import fleet.common.ai.AiProject
import fleet.common.ai.addPath
import fleet.util.async.catching
import kotlinx.serialization.json.JsonObject

object WriteFileTool : AiAgentTool<AiProject>() {
    override val name: String = "Write_file"
    override val description: String = "Writes to existing file on the filesystem"

    private val PathArg = LLMToolArgument.string("path", "Path of the file including file name with extension")
    private val ContentArg = LLMToolArgument.string("content", "Content of the file")

    override fun schema(): JsonObject = schema(PathArg, ContentArg)

    override suspend fun validate(context: AiProject, values: JsonObject): Result<Unit> = catching {
        val path = required(PathArg, values)
        check(context.content.containsKey(path)) { "File on path '$path' doesn't exist, it should be crated first" }
    }

    override suspend fun doEvalSafe(context: AiProject, values: JsonObject): AiProject {
        val path = required(PathArg, values)
        val content = required(ContentArg, values)
        // Builds the new content map from context.content plus the pair, replacing any existing
        // key, so a path holding "a" that is written with "b" now maps to "b".
        return context.addPath(path, true).copy(content = context.content + (path to content))
    }
}
