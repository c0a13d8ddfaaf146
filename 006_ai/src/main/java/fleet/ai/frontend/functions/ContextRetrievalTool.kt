/*
 * Exposes one model-callable function that takes a context type and a motivation, then returns
 * text from the matching source. Current file and visible code come from other tools. Every other
 * type wraps workspace info, recent files, readmes, uncommitted git changes or recently changed
 * files in a FunctionResponse. While arguments arrive, create shows a progress chunk. usagePrompt
 * adds one rule per ContextType.
 */
package fleet.ai.frontend.functions

import ai.grazie.llm.tools.LLMToolArgument
import ai.grazie.model.task.library.v2.chat.TasksChatMessage

import fleet.ai.common.PromptContextBuilder
import fleet.ai.frontend.api.getReadmesFilesContext
import fleet.ai.frontend.api.getRecentFilesContext
import fleet.ai.frontend.api.internal.ChatMessageChunk
import fleet.ai.frontend.api.workspace.WorkspaceInfoEntity
import fleet.ai.frontend.vcs.providers.FleetGitDiffProvider

import kotlinx.serialization.json.JsonObject

object ContextRetrievalTool : AiFunctionTool(), AiToolChunkProducer, AiToolWithUsagePrompt {

  override val name = "get-context"
  override val description =  "retrieves context to properly answer user question"

  /**
   * The argument's description is empty; the per-value usage text reaches the model through
   * usagePrompt as rules.
   */
  private val typeArg = LLMToolArgument.enum("type", "", ContextType.serializer(), ContextType.entries)
  private val motivationArg = LLMToolArgument.string("motivation", "Brief motivation to gather context")

  override fun schema(): JsonObject = schema(motivationArg, typeArg)

  override suspend fun doEvalSafe(values: JsonObject): TasksChatMessage? {
    val type = typeArg.required(values)
    val motivation = motivationArg.required(values)
    // Both arguments are required, though only Readme uses the motivation. The when covers every
    // ContextType, so a new enum entry will not compile until it gets a branch here.
    return when (type) {
      ContextType.CurrentFile -> {
        GetCurrentOpenedFileTool.doEvalSafe(JsonObject(emptyMap()))
      }

      ContextType.VisibleCode -> {
        GetVisibleCodeTool.doEvalSafe(JsonObject(emptyMap()))
      }

      ContextType.WorkspaceStructure -> {
        // Each workspace entity becomes a Markdown section block, with blocks joined by blank
        // lines; trimMargin strips each line up to and including its leading bar.
        FunctionResponse(this, WorkspaceInfoEntity.all().joinToString("\n\n") { """
          |# Architecture
          |${it.info.architectureDescription}
          |
          |# Frameworks
          |${it.info.frameworks.joinToString("\n") { "- $it" }}
          |
          |# Build tools
          |${it.info.toolchains.values.joinToString("\n") { "- ${it.tool.name}" }}
          |
          |# Environment
          |${it.info.environment.joinToString("\n") { "- $it" }}
          |
        """.trimMargin() })
      }

      ContextType.RecentFiles -> {
        FunctionResponse(this, getRecentFilesContext())
      }
      ContextType.Readme -> {
        FunctionResponse(this, getReadmesFilesContext(motivation))
      }
      ContextType.LocalChanges -> {
        FunctionResponse(this, FleetGitDiffProvider.uncommitedChanges())
      }
      ContextType.UserLastChangedFiles -> {
        FunctionResponse(this, collectRecentFileChanges())
      }
    }
  }

  suspend fun collectRecentFileChanges(): String {
    // A null recentlyChangedFiles counts as empty. flatMap builds a list, so a file listed by two
    // entities appears twice.
    return WorkspaceInfoEntity.all().flatMap {
      it.recentlyChangedFiles ?: setOf()
    }.joinToString("\n\n", "Last changed files by current user:\n")
  }

  override fun create(values: JsonObject): ChatMessageChunk? {
    // Returns null until both type and motivation are present; after that the chunk reads the
    // type's progress text, a newline, then the motivation.
    return typeArg.optional(values)?.progressText?.let{
      val motivation = motivationArg.optional(values) ?: return null
      ChatMessageChunk.Function.PersistentProgress("$it\n${motivation}")
    }

  }

  override fun usagePrompt(builder: PromptContextBuilder): PromptContextBuilder = builder.apply{
    // Emits rules in enum declaration order, each in the form "name - usage".
    for (entry in ContextType.entries) {
      rule("${entry.name} - ${entry.usage}")
    }
  }
}
