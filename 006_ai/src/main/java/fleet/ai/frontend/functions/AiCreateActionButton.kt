package fleet.ai.frontend.functions

import ai.grazie.llm.tools.LLMToolArgument
import ai.grazie.model.task.library.v2.chat.TasksChatFunctionResponseMessage

import fleet.ai.common.PromptContextBuilder
import fleet.ai.frontend.AiActionIds
import fleet.ai.frontend.api.internal.ChatMessageChunk
import fleet.frontend.ui.triggers.RunActionId

import kotlinx.serialization.json.JsonObject

class AiCreateActionButton : AiFunctionTool(), AiToolChunkProducer, AiToolWithUsagePrompt {
  override val name: String = "ai-create-action"

  override val description: String = """
    |Creates an action button inside the IDE.
    |Creates a given action button and returns whether the call was successful or not.
    |Call this function if you need to invoke an action to satisfy user request, for example: select-all, enter-text, reformat-code, etc.
    |Don't hesitate to invoke this function several times in a row to achieve
    |the needed context.""".trimMargin()

  override fun schema(): JsonObject {
    // Only "id" is read as required. Every other argument is declared nullable, so the model may
    // omit it.
    return schema(ActionIdArg, TypedTextArg, FileSearchQueryArg, RunConfigByNameArg, DebugModeArg)
  }

  /**
   * The whole values object is passed along with the id, so the optional arguments reach the
   * action chunk unchanged.
   */
  override fun create(values: JsonObject): ChatMessageChunk {
    return ChatMessageChunk.Function.Action(
      required(ActionIdArg, values),
      values
    )
  }

  override fun usagePrompt(builder: PromptContextBuilder): PromptContextBuilder {
    // The keys in these examples must match the argument names "id" and "file_search_query", or
    // the model learns keys the tool never reads.
    builder.rule("ALWAYS invoke '$name' tool for invoking AI actions with specific arguments.")
    builder.example("Run the file", """
      |User: run the file
      |Assistant: invokes tool '$name', args=${mapOf("id" to RunActionId.RunCurrentFile.id)}
      """.trimMargin())
    builder.example("Search for the file", """
      |User: open main
      |Assistant: invokes tool '$name', args=${mapOf("id" to AiActionIds.openFileBySearchQuery.id, "file_search_query" to "main")} 
      """.trimMargin())
    return builder
  }

  /**
   * Only reports to the model that the button exists. The action itself is not run here.
   */
  override suspend fun doEvalSafe(values: JsonObject): TasksChatFunctionResponseMessage {
    val actionId = required(ActionIdArg, values)
    return FunctionResponse(this, "BUTTON for $actionId IS CREATED AND SHOWN ABOVE")
  }

  companion object {
    internal val ActionIdArg = LLMToolArgument.string("id", "Id of the action. Available actions: $actionSchema")

    internal val TypedTextArg = LLMToolArgument.string("typed_text", "Text to type").nullable

    internal val FileSearchQueryArg = LLMToolArgument.string("file_search_query", "Enter the query to search and open the file").nullable

    internal val RunConfigByNameArg by runConfigByNameArg()

    internal val DebugModeArg = LLMToolArgument.boolean("debug_mode", "True, if run_name config should run in debug mode").nullable
  }
}
