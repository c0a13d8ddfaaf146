/*
 * Agent tool that replaces a file's stored text in an AiProject with the model's corrected version
 * and returns the updated project.
 */
package fleet.ai.frontend.api.agent.project

import ai.grazie.llm.tools.LLMToolArgument

import fleet.ai.frontend.functions.AiAgentTool
import fleet.ai.frontend.functions.required
import fleet.common.ai.AiProject
import fleet.common.ai.addPath

import kotlinx.serialization.json.JsonObject

internal object FixFileTool : AiAgentTool<AiProject>() {
    override val name: String = "Fix_file"

    private val PathArg = LLMToolArgument.string(
        "path",
        "Path of the file including file name with extension"
    )

    private val ContentArg = LLMToolArgument.string(
        "content",
        "Fixed and improved content of the file"
    )

    private val ProblemArg = LLMToolArgument.string(
        "problem",
        "Short description of the encountered problem"
    )

    private val FixArg = LLMToolArgument.string(
        "fix",
        "Short description of the applied fix"
    )

    private val FixDiffArg = LLMToolArgument.string(
        "fixDiff",
        "Diff of the fix"
    )

    override val description: String = "Fixes file content when content was incoherent"

    /**
     * All five arguments go into the schema, so the model is asked to describe the problem, the
     * fix and its diff alongside the new content.
     */
    override fun schema(): JsonObject = schema(PathArg, ContentArg, ProblemArg, FixArg, FixDiffArg)

    override suspend fun doEvalSafe(context: AiProject, values: JsonObject): AiProject {
        val path = required(PathArg, values)
        // The content is the whole file text, not a diff, and it fully replaces what was stored.
        val content = required(ContentArg, values)

        // validate is not overridden here, so unlike Create_file an existing path is accepted. Map
        // plus replaces its entry, so {"a.kt" to "old"} + ("a.kt" to "new") keeps only "new".
        return context.addPath(path, isFile = true)
            .copy(content = context.content + (path to content))
    }
}
