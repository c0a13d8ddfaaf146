/*
 * Exposes semantic code search as a tool the chat model can call. The model passes a '|'-separated
 * string of query words and a motivation. doEvalSafe splits the words and hands them, with
 * QUERY_LIMIT and RESULT_LIMIT, to getFilesByQueryVariants, then wraps the result as the function
 * response. create builds a progress chunk from the same two arguments. usagePrompt adds rules on
 * when the model should call this tool.
 */
package fleet.ai.frontend.functions

import ai.grazie.llm.tools.LLMToolArgument
import ai.grazie.model.task.library.v2.chat.TasksChatFunctionResponseMessage

import fleet.ai.common.PromptContextBuilder
import fleet.ai.frontend.api.getFilesByQueryVariants
import fleet.ai.frontend.api.internal.ChatMessageChunk

import kotlinx.serialization.json.JsonObject

object SemanticSearchTool : AiFunctionTool(), AiToolChunkProducer, AiToolWithUsagePrompt {
  override val name: String = "semantic-search"
  override val description: String = "searches for code by semantic description"

  /**
   * The value is one string that both doEvalSafe and create split on '|'; split keeps empty
   * pieces, so "a||b" yields three entries.
   */
  private val QueriesArg = LLMToolArgument.string("queries",
                                  "list of 5 unique words that could be in a filename of the file for the searched question separated by '|'")
  private val MotivationArg = LLMToolArgument.string("motivation", "descriptive motivation to gather context")

  override fun schema() = schema(QueriesArg, MotivationArg)

  override suspend fun doEvalSafe(values: JsonObject): TasksChatFunctionResponseMessage {
    val queries = QueriesArg.required(values).split("|")
    val motivation = MotivationArg.required(values)
    val results = getFilesByQueryVariants(queries, motivation, QUERY_LIMIT, RESULT_LIMIT)
    return FunctionResponse(results)
  }

  override fun create(values: JsonObject): ChatMessageChunk? {
    // Returns null when either argument is absent, so no progress chunk is shown.
    val queries = QueriesArg.optional(values)?.split("|") ?: return null
    val motivation = MotivationArg.optional(values) ?: return null
    return ChatMessageChunk.Function.PersistentProgress("Searching for ${queries.joinToString(", ")}\u2026\n$motivation")
  }

  override fun usagePrompt(builder: PromptContextBuilder) = builder.apply {
    rule("Call '$name' tool when users tries to find code by description OR when users don't know where implementation is located.")
    // The steps form an ordered fallback chain, and this tool is the second step.
    rule("Best way to extract knowledge for current project is:",
         "call '${ContextRetrievalTool.name}' with ${ContextType.Readme}",
         "if no relevant results found call '$name'",
         "if no relevant results found call '${ContextRetrievalTool.name}' with ${ContextType.UserLastChangedFiles}",
         "ask user with further variants using 'question-user'",
    )
    rule("If you didn't have appropriate results, repeat steps with adjusted motivation one more time.")

  }
}
