/*
 * Exposes a chat tool that reads two required string arguments and passes them to
 * createProjectImpl. It wraps the result in a FunctionResponse. schema() and doEvalSafe share the
 * same argument objects, so the advertised names match the keys that are read.
 */
package fleet.ai.frontend.functions

import ai.grazie.llm.tools.LLMToolArgument
import ai.grazie.model.task.library.v2.chat.TasksChatMessage
import fleet.ai.common.PromptContextBuilder
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
internal object CreateProjectTool : AiFunctionTool(), AiToolWithUsagePrompt {
    override val name = "create-project"
    override val description: String = "creates project by detailed description"

    /**
     * Both arguments are declared with their description text, which is included in the schema.
     */
    private val MotivationArg = LLMToolArgument.string(
        "motivation",
        "Short motivation part for running this command",
    )
    private val ProjectDescriptionArg = LLMToolArgument.string(
        "projectDescription",
        "Detailed description of the project to be created according the best practices of the language, build system, framework, etc.",
    )

    override fun schema(): JsonObject = schema(MotivationArg, ProjectDescriptionArg)

    override suspend fun doEvalSafe(values: JsonObject): TasksChatMessage {
        val motivation = MotivationArg.required(values)
        val projectDescription = ProjectDescriptionArg.required(values)
        return FunctionResponse(
            this,
            createProjectImpl(motivation, projectDescription)
        )
    }


    /**
     * These rules tell the model to call the tool only on an explicit request and then to reply
     * with only a confirmation.
     */
    override fun usagePrompt(builder: PromptContextBuilder): PromptContextBuilder = builder.apply {
        rule("Call $name if you need to create new project by description with AI")
        rule("User must EXPLICITLY ask to CREATE NEW PROJECT")
        rule("After tool is called answer with ONLY confirmation.")
    }
}
