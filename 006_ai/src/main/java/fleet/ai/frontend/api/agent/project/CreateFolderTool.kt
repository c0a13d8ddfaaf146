/*
 * Agent tool that registers a folder path, and the folders on it, in an AiProject through addPath.
 */
package fleet.ai.frontend.api.agent.project

import ai.grazie.llm.tools.LLMToolArgument

import fleet.ai.frontend.functions.AiAgentTool
import fleet.ai.frontend.functions.required
import fleet.common.ai.AiProject
import fleet.common.ai.addPath

import kotlinx.serialization.json.JsonObject

internal object CreateFolderTool : AiAgentTool<AiProject>() {
    override val name: String = "Create_folder"

    private val PathArg = LLMToolArgument.string("path", "Path of the folder")

    override val description: String = "Creates folder (and all folders on the path) on the filesystem"

    override fun schema(): JsonObject = schema(PathArg)

    override suspend fun doEvalSafe(context: AiProject, values: JsonObject): AiProject {
        val path = required(PathArg, values)
        // isFile is false and no content entry is added, so the content map and Create_file's
        // duplicate check are unaffected.
        return context.addPath(path = path, isFile = false)
    }
}
