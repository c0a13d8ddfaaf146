/*
 * Adds AI features to the terminal: Ask AI and Fix Command menu actions, renderers for hint, input
 * and progress overlays, a drag-and-drop handler for the AI input overlay, and a background hint
 * worker. Ask and fix requests run with the run node's entities bound and a Grazie configuration
 * active. A network error becomes a notification or banner; any other failure is rethrown. In
 * every one of these outcomes, the stop button that createStopButton adds under AI_BUTTON_KEY is
 * removed by deleteStopButton. The composables keep their input text in durable state keyed by the
 * overlay entity plus a namespace string.
 */
package fleet.ai.frontend.terminal

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.jetbrains.rhizomedb.ChangeScope

import fleet.ai.frontend.api.cloud.GrazieCloudConfiguration
import fleet.ai.frontend.api.cloud.withActiveGrazieConfiguration
import fleet.ai.frontend.editor.isNetworkConnectionError
import fleet.common.run.api.RunNodeEntity
import fleet.common.run.api.output.EntityWithOutput
import fleet.compose.foundation.contextActions
import fleet.compose.theme.LaunchedBackgroundEffect
import fleet.frontend.localPluginScope
import fleet.frontend.actions.registerKeyBoundableAction
import fleet.frontend.actions.reportedActions
import fleet.frontend.notifications.createOrReshowErrorNotification
import fleet.frontend.run.api.terminal.internal.addTerminalToolbarAction
import fleet.frontend.run.api.terminal.internal.removeTerminalToolbarAction
import fleet.frontend.run.impl.terminal.SHELLS_WITH_AVAILABLE_INTEGRATION
import fleet.frontend.run.impl.terminal.TerminalContext
import fleet.frontend.run.impl.terminal.terminalMenuAction
import fleet.frontend.run.impl.terminal.terminalOverlayDndHandler
import fleet.frontend.run.impl.terminal.terminalOverlayRenderer
import fleet.frontend.run.impl.terminal.view.terminalOverlayInput
import fleet.frontend.run.impl.terminal.view.terminalOverlayInputState
import fleet.frontend.run.impl.terminal.view.terminalTextHint
import fleet.frontend.ui.db.durableState
import fleet.kernel.change
import fleet.kernel.withEntities
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.PluginScope
import fleet.kernel.plugins.worker
import fleet.kernel.rete.each
import fleet.kernel.rete.launchOnEach
import fleet.rpc.client.durable
import fleet.util.openmap.BoundedOpenMap

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.withIndex

import elnovia.ElnoviaContext
import elnovia.memo
import elnovia.state
import elnovia.model.Action
import elnovia.model.ActionId
import elnovia.model.Trigger
import elnovia.model.buildAction
import elnovia.ui.withModifier
import elnovia.ui.components.triggerToShortcut
import elnovia.ui.components.editor.EditorData

/**
 * Shared by createStopButton and deleteStopButton, so removal finds the toolbar action that was
 * added.
 */
private const val AI_BUTTON_KEY: String = "ai#stop-button"

/**
 * Checks with `in` are exact, case-sensitive matches, so "Bash" would not match "bash".
 */
internal val POSIX_SHELLS: Set<@JvmSuppressWildcards String> =
  hashSetOf("shell", "bash", "sh", "ksh", "zsh")

/**
 * Each terminalMenuAction lambda runs with a TerminalContext receiver and builds a separate action
 * for that terminal. Overlay renderers are chosen by the overlay entity class passed with them.
 */
public fun ContributionScope.aiTerminal() {
  terminalMenuAction {
    // `this` is the TerminalContext receiver; the plugin scope comes from the enclosing
    // ContributionScope.
    askAiAction(context = this, pluginScope = this@aiTerminal.contributorScope)
  }
  terminalOverlayRenderer(
    overlayClass = AIHintOverlayEntity::class,
    overlayRenderer = aiHintOverlayRenderer()
  )
  terminalOverlayRenderer(
    overlayClass = FixCommandHintOverlayEntity::class,
    overlayRenderer = fixCommandHintOverlayRenderer()
  )
  terminalOverlayRenderer(
    overlayClass = AIInputOverlayEntity::class,
    overlayRenderer = aiInputOverlayRenderer()
  )
  terminalOverlayDndHandler(
    overlayClass = AIInputOverlayEntity::class,
    overlayDndHandler = aiInputOverlayDndHandler()
  )
  terminalOverlayRenderer(
    overlayClass = ProgressOverlayEntity::class,
    overlayRenderer = progressOverlayRenderer()
  )
  // Registering the Fix Command id as key-boundable lets it carry a Trigger, which hintOverlay
  // turns into shortcut text.
  registerKeyBoundableAction(AiTerminalActionIds.FixCommand.id)
  terminalMenuAction {
    fixCommandAction(context = this, pluginScope = this@aiTerminal.contributorScope)
  }
  reportedActions(aiTerminalReportedActions())
  worker(::hintWorker)
}

private fun askAiAction(context: TerminalContext, pluginScope: PluginScope): Action {
  return buildAction(id = AiTerminalActionIds.AskAi.id, name = "Ask AI") {
    // The presentation is decided at runtime by the dynamic lambda, not fixed when the action is
    // built.
    dynamic(AskAiActionLambda(context, pluginScope))
  }
}

private fun fixCommandAction(context: TerminalContext, pluginScope: PluginScope): Action {
  return buildAction(id = AiTerminalActionIds.FixCommand.id, name = "Fix Command") {
    dynamic(fixCommandPresenter(context, pluginScope))
  }
}

// Shows an error notification and returns false when the shell has no terminal integration.
internal suspend fun validateShell(context: TerminalContext, actionName: String): Boolean =
  if (context.shellName in SHELLS_WITH_AVAILABLE_INTEGRATION) {
    true
  }
  else {
    handleUnsupportedShell(actionName)
    false
  }

private suspend fun handleUnsupportedShell(actionName: String) {
  // Produces two lines, for example "\"Ask AI\" action is not available in your shell." followed
  // by the list of supported shells.
  val shellNotSupportedMessage =
    buildString {
      append("\"")
      append(actionName)
      append("\" action is not available in your shell.")
      appendLine()
      append("Only Bash, Zsh, Fish and PowerShell are supported.")
    }

  val shellNotSupportedCategory = "ai/terminal/notSupportedShell"
  val shellNotSupportedTitle = "Shell not Supported"
  // The notification is created inside change because it writes to the database.
  change {
    createOrReshowErrorNotification(
      shellNotSupportedMessage,
      shellNotSupportedCategory,
      shellNotSupportedTitle
    )
  }
}

public fun pasteSnippetToTerminalAction(pluginScope: PluginScope): Action {
  // The body is PasteSnippetBuildAction and the id comes from AiTerminalActionIds.PasteSnippet.
  return buildAction(
    id = AiTerminalActionIds.PasteSnippet.id,
    name = "Paste Snippet To Terminal",
    PasteSnippetBuildAction
  )
}

@Composable
internal fun ElnoviaContext.progressOverlay(
  overlayEntity: ProgressOverlayEntity,
  editorMetaData: State<BoundedOpenMap<EditorData, Any>>,
  prefix: String
) {
  // Keyed by the overlay entity and "progress", so each progress overlay keeps its own state. The
  // state starts with empty text and the given prefix.
  val inputState = durableState(
    stateParams = overlayEntity,
    stateNs = "progress"
  ) {
    terminalOverlayInputState("", prefix)
  }
  val icon =
    state {
      ProgressOverlayIcon()
    }

  terminalOverlayInput(
    state = inputState,
    editorMetaData = editorMetaData,
    icon = read(icon)
  )
}

@Composable
internal fun ElnoviaContext.hintOverlay(trigger: Trigger, action: String, prefix: String) {
  // For action "fix the command", the hint reads "Press <shortcut> to fix the command". A Trigger
  // without a shortcut shows a zero-size spacer instead of a hint.
  val shortcut = triggerToShortcut(trigger)
  if (shortcut != null) {
    terminalTextHint(
      prefix, hint = "Press $shortcut to $action",
      background = Color.Transparent
    )
  }
  else {
    Spacer(Modifier.size(0.dp))
  }
}

@Composable
internal fun ElnoviaContext.aiInputOverlay(
  aiInput: AIInputOverlayEntity,
  editorMetaData: State<BoundedOpenMap<EditorData, Any>>,
  prefix: String
) {

  // The "input" namespace keeps this state separate from the "progress" state, even for the same
  // entity.
  val inputState = durableState(
    stateParams = aiInput,
    stateNs = "input"
  ) {
    terminalOverlayInputState("", prefix)
  }

  // remember keeps one FocusRequester across recompositions. The DnD handler and the
  // focusRequester modifier below therefore share the same instance.
  val focusRequester = remember { FocusRequester() }

  LaunchedBackgroundEffect {
    // Stores the DnD handler through a change, giving it the focus requester and input state of
    // this overlay.
    change(SetDndHandler(aiInput, focusRequester, inputState))
  }

  val icon =
    this.state {
      aiInputOverlayIcon()
    }

  val pluginScope = localPluginScope.current
  // memo builds the Cancel and Confirm actions once. Confirm captures inputState and icon so it
  // can read the prompt and update the icon.
  val contextActions =
    memo {
      listOf(
        buildAction(
          id = AiTerminalActionIds.Cancel.id,
          name = "Cancel Ask AI",
          CancelAskAiAction(aiInput, pluginScope)
        ),
        buildAction(
          id = AiTerminalActionIds.Confirm.id,
          name = "Confirm AI Prompt",
          confirmAiPrompt(pluginScope, aiInput, inputState, icon)
        )
      )
    }

  terminalOverlayInput(
    state = inputState,
    editorMetaData = editorMetaData,
    icon = read(icon),
    placeholder = "Ask AI Assistant",
    modifier = Modifier.focusRequester(focusRequester),
    contextActions = contextActions
  )
}

internal suspend fun hintWorker() {
  // A job is launched for each RunNodeEntity that has a title attribute, and each job runs
  // runHintWorker inside durable.
  each(RunNodeEntity.titleAttr).launchOnEach { (runNodeEntity, _) ->
    durable {
      runHintWorker(runNodeEntity)
    }
  }
}

/**
 * The session runs with the run node's entities bound and the given configuration active. onFirst
 * is passed down to the session.
 */
internal suspend fun askTerminalAI(
  pluginScope: PluginScope,
  configuration: GrazieCloudConfiguration,
  request: CharSequence,
  context: TerminalContext,
  /**
   * Invoked once we receive a first response from the backend.
   */
  onFirst: suspend () -> Unit = {}
) {
  try {
    withEntities(context.runNodeEntity) {
      withActiveGrazieConfiguration(configuration) {
        askTerminalAiSession(configuration, context, request, onFirst)
      }
    }
  }
  catch (e: Throwable) {
    // On a network error the banner is shown and the exception is swallowed, so execution falls
    // through to the final deleteStopButton. Any other error removes the button here and rethrows,
    // so the final removal is skipped.
    if (isNetworkConnectionError(e)) pluginScope.changeAsync(ShowConnectionErrorBannerLambda) else {
      pluginScope.changeAsync { deleteStopButton(context) }
      throw e
    }
  }
  pluginScope.changeAsync { deleteStopButton(context) }
}

internal suspend fun fixCommandAI(
  pluginScope: PluginScope,
  configuration: GrazieCloudConfiguration,
  context: TerminalContext,
  onFirst: suspend () -> Unit = {}
) {
  try {
    withEntities(context.runNodeEntity) {
      // Unlike askTerminalAI, the session value is passed directly as an argument rather than
      // inside a trailing lambda.
      withActiveGrazieConfiguration(configuration, fixCommandAiSession(configuration, context, onFirst))
    }
  } catch (e: Throwable) {
    if (isNetworkConnectionError(e)) {
      pluginScope.changeAsync(showFixCommandConnectionError)
    } else {
      pluginScope.changeAsync{ deleteStopButton(context) }
      throw e
    }
  }
  pluginScope.changeAsync { deleteStopButton(context) }
}


internal suspend fun launchTerminalJob(
  flow: Flow<String>,
  context: TerminalContext,
  onFirst: suspend () -> Unit = {}
) {
  // withIndex numbers each emitted string from 0, so the collector receives IndexedValue items
  // together with onFirst and the context.
  flow.withIndex().collect(TerminalOutputCollector<Unit>(onFirst, context))
}

internal fun ChangeScope.createStopButton(terminalContext: TerminalContext, requestJob: Job) {
  // The run node is cast to EntityWithOutput, which throws ClassCastException if it is not one.
  val outputHolder = terminalContext.runNodeEntity
  addTerminalToolbarAction(AI_BUTTON_KEY, outputHolder as EntityWithOutput) {
    // The stop action holds the output entity and the request job. It is attached both as a
    // context action and as the button itself.
    val stopAction =
      buildAction(
        id = ActionId("ai/stop-terminal"),
        name = "Stop Generating",
        StopActionLambda(outputHolder, requestJob)
      )
    withModifier(Modifier.contextActions(stopAction)) { StopButtonLambda(stopAction)(this) }
  }
}

private fun ChangeScope.deleteStopButton(context: TerminalContext) {
  // Uses the same key and entity as createStopButton, so only the AI stop button is removed.
  removeTerminalToolbarAction(key = AI_BUTTON_KEY,
                              context.runNodeEntity as EntityWithOutput)
}
