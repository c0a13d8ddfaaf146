/*
 * Lets the model ask for an IDE action button. The schema advertises the allowed action ids and
 * run configuration names, create turns the arguments into an action chat chunk, and doEvalSafe
 * only reports that the button was shown. The actions on offer are the ones in availableActions
 * that allActions also knows, each serialized with the data keys it requires. Two actions defined
 * here back the AI-specific ids: one opens the best file match for a query, and the other starts a
 * run configuration by name, optionally in debug mode.
 */
package fleet.ai.frontend.functions

import ai.grazie.llm.tools.LLMToolArgument
import ai.grazie.model.task.library.v2.chat.TasksChatFunctionResponseMessage
import fleet.ai.common.PromptContextBuilder
import fleet.ai.frontend.AiActionIds
import fleet.ai.frontend.api.internal.ChatMessageChunk
import fleet.frontend.ui.triggers.RunActionId
import kotlinx.serialization.json.JsonObject
import fleet.ai.frontend.actions.AiDataKeys
import fleet.ai.frontend.actions.notifyError
import fleet.common.run.api.RunConfigEntity
import fleet.common.run.impl.DocumentBasedRunConfigGroupEntity
import fleet.frontend.actions.allActions
import fleet.frontend.layout.ShowOpts
import fleet.frontend.layout.lastFocusedWindow
import fleet.frontend.navigation.navigate
import fleet.frontend.run.api.RunOrigin
import fleet.frontend.run.api.runConfigNode
import fleet.frontend.run.impl.config.recentRunConfigs
import fleet.frontend.ui.gotoPanel.getRecentAndWorkspaceFiles
import fleet.frontend.ui.triggers.GitActionId
import fleet.kernel.plugins.PluginScope
import fleet.kernel.saga
import kotlin.properties.ReadOnlyProperty
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import elnovia.model.Action
import elnovia.model.CommonTrigger
import elnovia.model.FleetActionIds
import elnovia.model.buildAction

class AiCreateActionButton : AiFunctionTool(), AiToolChunkProducer, AiToolWithUsagePrompt {
  /**
   * Interpolated into the usage rule, the examples and toString, so renaming the tool changes the
   * prompt text too.
   */
  override val name: String = "ai-create-action"

  override val description: String = """
    |Creates an action button inside the IDE.
    |Creates a given action button and returns whether the call was successful or not.
    |Call this function if you need to invoke an action to satisfy user request, for example: select-all, enter-text, reformat-code, etc.
    |Don't hesitate to invoke this function several times in a row to achieve
    |the needed context.""".trimMargin()

  override fun schema(): JsonObject {
    // Only the id argument is non-nullable; the other four are optional.
    return schema(ActionIdArg, TypedTextArg, FileSearchQueryArg, RunConfigByNameArg, DebugModeArg)
  }

  override fun create(values: JsonObject): ChatMessageChunk {
    // The full argument object is passed along, so typed text, the file query, the run name and
    // the debug flag travel with the chunk.
    return ChatMessageChunk.Function.Action(
      required(ActionIdArg, values),
      values
    )
  }

  override fun usagePrompt(builder: PromptContextBuilder): PromptContextBuilder {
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
   * Does not run the action itself; the reply only tells the model that the button already exists.
   */
  override suspend fun doEvalSafe(values: JsonObject): TasksChatFunctionResponseMessage {
    val actionId = required(ActionIdArg, values)
    return FunctionResponse(this, "BUTTON for $actionId IS CREATED AND SHOWN ABOVE")
  }

  companion object {
    /**
     * The description embeds actionSchema, which is built once, when the companion is initialized.
     */
    internal val ActionIdArg = LLMToolArgument.string("id", "Id of the action. Available actions: $actionSchema")

    internal val TypedTextArg = LLMToolArgument.string("typed_text", "Text to type").nullable

    internal val FileSearchQueryArg = LLMToolArgument.string("file_search_query", "Enter the query to search and open the file").nullable

    /**
     * Delegated rather than stored: the getter rebuilds the argument on every access, so the
     * listed run configurations reflect the current state.
     */
    internal val RunConfigByNameArg by runConfigByNameArg()

    internal val DebugModeArg = LLMToolArgument.boolean("debug_mode", "True, if run_name config should run in debug mode").nullable
  }
}

private fun runConfigByNameArg(): ReadOnlyProperty<AiCreateActionButton.Companion, LLMToolArgument.OptionalArgument<String>> =
  ReadOnlyProperty { _, _ ->
    run {
      // The names are not deduplicated, so a recent configuration that is also in a group may be
      // listed twice.
      val configs = availableRunConfigs()
      LLMToolArgument.string("run_name",
                             "Name of the run configuration. Available run configs: ${
                               configs.map { it.name }
                             }.")
    }.nullable
  }

// JSON list of the available actions together with the data keys each of them requires
internal val actionSchema: String get() {
  // Local serializable type that fixes the JSON shape to objects with actionId and requirements
  // fields.
  @Serializable
  data class ActionSchemaEntry(val actionId: String, val requirements: String?)

  val availableActions = availableActions()
  val actions = allActions()
    .filter { it.identifier.id in availableActions }
  val entries = actions.map { action ->
    val reqs = action.requirements
    // joinToString uses ", " as the separator, so keys a and b become "a, b", and an action with
    // no requirements gets an empty string rather than null.
    ActionSchemaEntry(action.identifier.id, reqs.joinToString { it.identifier })
  }
  return Json.encodeToString(entries)
}

private fun availableRunConfigs(): List<RunConfigEntity> {
  // Configurations from document-based groups come first, so the first-match lookup in
  // runByNameAction prefers them over recent ones.
  val groups = DocumentBasedRunConfigGroupEntity.all()
  return (groups.flatMap { it.configs() } + recentRunConfigs())
}

fun openFileBySearchQueryAction(pluginScope: PluginScope): Action = buildAction(
    AiActionIds.openFileBySearchQuery,
    "Open File...") {
      // The action is only available when a file search query is present in the data context.
      val fileReq = required(AiDataKeys.fileSearchQuery)
      dynamic {
        val query = getValue(fileReq)
        callback {
          // The search runs in a coroutine on the plugin scope, so the callback returns before the
          // file opens.
          pluginScope.launch {
            val files = getRecentAndWorkspaceFiles(query, 1)
            // Only the first returned file is used; if nothing is returned, the user gets an error
            // notification instead.
            val file = files.firstOrNull()
            if (file != null) {
              val fileAddress = file.fileAddress
              navigate(fileAddress,
                       opts = ShowOpts(isOpenToTheSide = true, preview = false, window = lastFocusedWindow()))
            }
            else {
              pluginScope.notifyError("Couldn't find file $query")
            }
          }
        }
      }
    }

fun runByNameAction(pluginScope: PluginScope): Action = buildAction(
    AiActionIds.runByConfigName,
    "Run Config...") {
      val runConfigName = required(AiDataKeys.runConfigName)
      val isDebug = optional(AiDataKeys.debugRunConfig)
      dynamic {
        val runConfig = getValue(runConfigName)
        // A missing debug flag counts as false.
        val isDebugMode = getValue(isDebug) == true
        callback {
          // Matches the name exactly and takes the first match in group-then-recent order.
          val runConfigEntity = availableRunConfigs().firstOrNull { it.name == runConfig }
          if (runConfigEntity != null) {
            pluginScope.saga(runConfigEntity) {
              val started = runConfigNode(
                  runConfigEntity,
                  isDebugMode,
                  RunOrigin.OTHER)
              // A run that does not start is reported through a notification, not thrown.
              if (!started) {
                pluginScope.notifyError("Couldn't start run configuration for: $runConfig")
              }
            }
          }
          else {
            pluginScope.notifyError("Couldn't find configuration for: $runConfig")
          }
        }
      }
    }

/**
 * Plain string ids that actionSchema checks against each action's identifier.id. Depending on the
 * identifier type, entries use .id or .id.id, and reformat-code is given as a literal.
 */
fun availableActions(): Set<String> = setOf(
    CommonTrigger.SaveAll.id,
    CommonTrigger.SaveFile.id,
    AiActionIds.openFileBySearchQuery.id,
    AiActionIds.runByConfigName.id,
    RunActionId.RunCurrentFile.id.id,
    RunActionId.Rerun.id.id,
    FleetActionIds.OpenSettings.id.id,
    FleetActionIds.ReopenClosedTab.id.id,
    FleetActionIds.EditSettingsFile.id.id,
    FleetActionIds.ToggleSmartMode.id.id,
    GitActionId.JumpToGitChanges.id.id,
    CommonTrigger.NewFile.id,
    "editor/reformat-code"
)
