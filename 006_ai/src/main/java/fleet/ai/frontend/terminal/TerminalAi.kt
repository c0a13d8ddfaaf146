package fleet.ai.frontend.terminal

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.takeIfExists
import elnovia.StateCell
import elnovia.model.ActionBuilder
import elnovia.model.ActionId
import elnovia.model.CommonTrigger
import elnovia.model.Presenter
import elnovia.model.PresenterScope
import elnovia.model.ThemeKey
import fleet.ai.common.prompt
import fleet.ai.common.prompts.actionModelId
import fleet.ai.common.system
import fleet.ai.common.user
import fleet.ai.frontend.AiActionIds
import fleet.ai.frontend.api.Result
import fleet.ai.frontend.api.cloud.obtainGrazieCloudConfiguration
import fleet.ai.frontend.api.internal.AiStreamEvent
import fleet.ai.frontend.api.internal.callLLMWithFunctions
import fleet.ai.frontend.settings.AiFeature
import fleet.common.run.api.RunNodeEntity
import fleet.frontend.icons.IconKeys
import fleet.frontend.layout.ShowOpts
import fleet.frontend.layout.show
import fleet.frontend.navigation.ViewEntity
import fleet.frontend.run.impl.terminal.TerminalContext
import fleet.frontend.run.impl.terminal.TerminalOverlayRenderer
import fleet.frontend.run.impl.terminal.model.CapturedExecutionUnit
import fleet.frontend.run.impl.terminal.model.ExecutionUnitState
import fleet.frontend.run.impl.terminal.terminalShellIntegration
import fleet.frontend.run.impl.terminal.view.TerminalOverlayEntity
import fleet.frontend.run.impl.terminal.view.TerminalOverlayInputState
import fleet.frontend.run.impl.terminal.view.TerminalTextOverlayEntity
import fleet.frontend.settings.queryFrontendSettings
import fleet.frontend.ui.layout.window.DndData
import fleet.kernel.change
import fleet.kernel.plugins.PluginScope
import fleet.kernel.saga
import fleet.navigation.frontend.api.TerminalLocation
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map

enum class AiTerminalActionIds(val id: ActionId) {
  AskAi(ActionId("ai/terminal-ask-ai")),
  FixCommand(ActionId("ai/terminal-fix-command")),
  PasteSnippet(AiActionIds.pasteToTerminal),
  Cancel(ActionId("ai/terminal-cancel-ask-ai")),
  Confirm(ActionId("ai/terminal-confirm-ai-prompt")),
}

/** The line where the user types what to ask the AI; a dropped file is typed as its path. */
data class AIInputOverlayEntity(override val eid: EID) : TerminalTextOverlayEntity {
  companion object : EntityType<AIInputOverlayEntity>(AIInputOverlayEntity::class, ::AIInputOverlayEntity, TerminalTextOverlayEntity) {
    val dndHandlerAttr = optionalTransient<(DndData) -> Unit>("dndHandler")
  }

  val dndHandler: ((DndData) -> Unit)? by dndHandlerAttr
}

/** Shows that the AI is working on the command line. */
data class ProgressOverlayEntity(override val eid: EID) : TerminalTextOverlayEntity {
  companion object : EntityType<ProgressOverlayEntity>(ProgressOverlayEntity::class, ::ProgressOverlayEntity, TerminalTextOverlayEntity)
}

/** Tells how to ask the AI for a command. */
data class AIHintOverlayEntity(override val eid: EID) : TerminalTextOverlayEntity {
  companion object : EntityType<AIHintOverlayEntity>(AIHintOverlayEntity::class, ::AIHintOverlayEntity, TerminalTextOverlayEntity)
}

/** Tells how to have the AI fix the command that failed. */
data class FixCommandHintOverlayEntity(override val eid: EID) : TerminalTextOverlayEntity {
  companion object : EntityType<FixCommandHintOverlayEntity>(FixCommandHintOverlayEntity::class, ::FixCommandHintOverlayEntity, TerminalTextOverlayEntity)
}

internal fun aiHintOverlayRenderer(): TerminalOverlayRenderer<AIHintOverlayEntity> = { _, _, prefix -> hintOverlay(AiTerminalActionIds.AskAi.id, "ask AI for a command", prefix) }

internal fun fixCommandHintOverlayRenderer(): TerminalOverlayRenderer<FixCommandHintOverlayEntity> = { _, _, prefix -> hintOverlay(AiTerminalActionIds.FixCommand.id, "fix the command with AI", prefix) }

internal fun aiInputOverlayRenderer(): TerminalOverlayRenderer<AIInputOverlayEntity> = { overlay, editorMetaData, prefix -> aiInputOverlay(overlay, editorMetaData, prefix) }

internal fun progressOverlayRenderer(): TerminalOverlayRenderer<ProgressOverlayEntity> = { overlay, editorMetaData, prefix -> progressOverlay(overlay, editorMetaData, prefix) }

/** A drop on the AI input goes to the handler the input set. */
internal fun aiInputOverlayDndHandler(): (AIInputOverlayEntity, DndData) -> Unit = { overlay, data -> overlay.dndHandler?.invoke(data) }

internal fun aiTerminalReportedActions(): List<ActionId> = AiTerminalActionIds.entries.map { it.id }

internal fun aiInputOverlayIcon(): ThemeKey<String> = IconKeys.Ai.assistant

/** Fix Command is offered in an idle terminal whose last command failed, with shell integration on. */
internal fun fixCommandPresenter(context: TerminalContext, pluginScope: PluginScope): PresenterScope.() -> Unit = {
  val units = context.captureExecutionUnits()
  val idle = units.firstOrNull()?.state.let { it == null || it is ExecutionUnitState.ShellInput }
  val failed = units.firstOrNull { it.state is ExecutionUnitState.ExecutionFinished }?.state.let { it is ExecutionUnitState.ExecutionFinished && it.exitCode != 0 }
  if (idle && failed && queryFrontendSettings(terminalShellIntegration) == true && context.isImmutable == false) {
    callback {
      pluginScope.saga {
        val configuration = when (val result = obtainGrazieCloudConfiguration()) {
          is Result.Ok -> result.value
          is Result.Error -> {
            change(ShowAiAuthErrorChange(result))
            return@saga
          }
        }
        if (!validateShell(context, "Fix Command")) return@saga
        val unit = context.captureExecutionUnits().first()
        val overlay = change { progressOverlayEntityAction(context, unit.commandOffset?.toLong() ?: 0L, unit) }
        fixCommandAI(pluginScope, configuration, context, DeleteProgressOverlaySaga(overlay))
      }
    }
  }
}

/** Confirming the AI input (Enter) asks the AI with its text; the line takes no typing until the answer is in. */
internal fun confirmAiPrompt(
  pluginScope: PluginScope,
  aiInput: AIInputOverlayEntity,
  inputState: StateCell<TerminalOverlayInputState>,
  icon: StateCell<ThemeKey<String>>,
): ActionBuilder.() -> Presenter = {
  shortcut(CommonTrigger.Confirm)
  callback {
    inputState.update(SetInputNotWritable)
    icon.update(ProgressIcon)
    pluginScope.saga {
      val context = aiInput.outputHolder.let(::terminalContextOf) ?: return@saga
      when (val result = obtainGrazieCloudConfiguration()) {
        is Result.Ok -> askAiAndRestoreInput(pluginScope, result.value, inputState, context, aiInput, icon)
        is Result.Error -> change(ShowAiAuthErrorChange(result))
      }
    }
  }
}

private fun terminalContextOf(node: RunNodeEntity): TerminalContext? = fleet.frontend.run.impl.terminal.terminalContext(node)

/** What the hints of a terminal depend on: its units' commands and states. */
internal fun hintQuery(runNode: RunNodeEntity): List<Pair<String, ExecutionUnitState>>? =
  terminalContextOf(runNode)?.captureExecutionUnits()?.map { it.command to it.state }

/**
 * Shows the Ask AI hint once, at the first idle prompt, and the Fix Command hint once, after the first failed command;
 * none when the AI hints are turned off.
 */
internal fun hintCollector(
  context: TerminalContext,
  runNode: RunNodeEntity,
  hintShown: () -> Boolean,
  setHintShown: () -> Unit,
  fixHintShown: () -> Boolean,
  setFixHintShown: () -> Unit,
): suspend (List<Pair<String, ExecutionUnitState>>?) -> Unit = { units ->
  val input = context.captureExecutionUnits().firstOrNull()?.takeIf { it.state is ExecutionUnitState.ShellInput }
  val failed = units.orEmpty().firstOrNull { it.second is ExecutionUnitState.ExecutionFinished }?.second.let { it is ExecutionUnitState.ExecutionFinished && it.exitCode != 0 }
  when {
    units == null || input == null || AiFeature.Terminal.disableAiHint.isEnabled() -> Unit
    failed && !fixHintShown() -> {
      setFixHintShown()
      change { hint(FixCommandHintOverlayEntity, runNode, input) }
    }
    !failed && !hintShown() && input.command.isEmpty() -> {
      setHintShown()
      change { hint(AIHintOverlayEntity, runNode, input) }
    }
  }
}

private fun <E : TerminalTextOverlayEntity> ChangeScope.hint(type: EntityType<E>, runNode: RunNodeEntity, input: CapturedExecutionUnit) {
  entities(TerminalOverlayEntity.outputHolderAttr, runNode).filter { it is AIHintOverlayEntity || it is FixCommandHintOverlayEntity }.forEach { delete(it) }
  new(type) {
    it[TerminalOverlayEntity.outputHolderAttr] = runNode
    it[TerminalTextOverlayEntity.offsetAttr] = input.commandOffset?.toLong()
  }
}

/** The terminal's commands the model writes: one from what the user asks, or a fix of the last command. */
internal class TerminalCodeEngine(private val context: TerminalContext, private val client: SuspendableAPIGatewayClient) {
  val textToCommand = TextToCommand()

  inner class TextToCommand {
    /** The command that does what [request] asks, as it streams. */
    fun convert(request: String): Flow<String> = ask(
      "Turn the user's request into one ${context.shellName} command. Answer with the command alone, without explanations or fences.",
      request,
    )
  }

  /** A fixed version of the last command that failed, as it streams. */
  fun fixCommand(): Flow<String> {
    val failed = context.captureExecutionUnits().firstOrNull { it.state is ExecutionUnitState.ExecutionFinished }
    return ask(
      "The user's ${context.shellName} command failed. Answer with a fixed command alone, without explanations or fences.",
      failed?.command.orEmpty() + "\n" + failed?.text.orEmpty().takeLast(2000),
    )
  }

  private fun ask(instruction: String, request: String): Flow<String> = flow {
    val prompt = prompt(actionModelId, "terminal command") {
      system(instruction)
      user(request)
    }
    emitAll(callLLMWithFunctions(client, prompt, null, null).filterIsInstance<AiStreamEvent.AiMessage>().map { it.message })
  }
}

/** Stops the job when the terminal's command line changes; the stop button stands for it meanwhile. */
context(scope: ChangeScope)
internal fun Job.cancelJobOnChange(context: TerminalContext) = FixCommandAiChangeLambda(context, this)(scope)

/** The view while it exists. */
internal val ViewEntity<TerminalLocation>.terminalViewEntity: ViewEntity<TerminalLocation>? get() = takeIfExists()

context(scope: ChangeScope)
internal fun ViewEntity<*>.revealViewEntity() = scope.show(this, ShowOpts(requestFocus = true))
