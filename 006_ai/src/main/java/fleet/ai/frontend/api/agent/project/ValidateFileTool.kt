/*
 * Defines an agent tool that takes one path argument and rejects it unless that path is already a
 * key of the project content. It then records the path through addPath with true and leaves the
 * file text untouched.
 */
package fleet.ai.frontend.api.agent.project

import ai.grazie.llm.tools.LLMToolArgument
import fleet.ai.frontend.functions.AiAgentTool
import fleet.ai.frontend.functions.required
import fleet.common.ai.AiProject
import fleet.common.ai.addPath
import fleet.util.async.catching
import kotlinx.serialization.json.JsonObject

object ValidateFileTool : AiAgentTool<AiProject>() {
    override val name: String = "Validate_file"
    override val description: String = "Marks file content as checked and valid"

    private val PathArg = LLMToolArgument.string("path", "Path of the file including file name with extension")

    override fun schema(): JsonObject = schema(PathArg)

    override suspend fun validate(context: AiProject, values: JsonObject): Result<Unit> = catching {
        val path = required(PathArg, values)
        // The IllegalStateException thrown by check is returned as a failed Result by catching
        // instead of propagating.
        check(context.content.containsKey(path)) { "File on path '$path' is not exists" }
    }

    override suspend fun doEvalSafe(context: AiProject, values: JsonObject): AiProject {
        val path = required(PathArg, values)
        return context.addPath(path, true)
    }
}
