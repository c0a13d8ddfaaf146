/*
 * Handles an Ask AI request from the terminal. It loads the cloud configuration, checks the shell
 * and reads the first captured execution unit. Then it either opens the input overlay for an empty
 * command or shows a progress overlay and sends the command to askTerminalAI.
 */
package fleet.ai.frontend.terminal

import fleet.ai.frontend.api.Result
import fleet.ai.frontend.api.cloud.obtainGrazieCloudConfiguration
import fleet.ai.frontend.api.internal.AiReports
import fleet.frontend.run.impl.terminal.TerminalContext
import fleet.frontend.run.impl.terminal.model.ExecutionUnitState
import fleet.kernel.change
import fleet.kernel.deprecatedUid
import fleet.kernel.plugins.PluginScope

import kotlinx.coroutines.CoroutineScope

internal class AskAiSaga(private val context: TerminalContext, private val pluginScope: PluginScope) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    val config = when (val result = obtainGrazieCloudConfiguration()) {
      is Result.Ok -> result.value
      is Result.Error -> {
        // An auth failure shows the error dialog and ends the saga here, before the shell check
        // runs.
        change(ShowAiAuthErrorChange(result))
        return
      }
    }
    if (!validateShell(context, "Ask AI")) return

    val currentUnit = context.captureExecutionUnits().firstOrNull()
    val state = currentUnit?.state
    val inputOffset = currentUnit?.commandOffset?.toLong()
    // Stops quietly unless there is a captured unit that has a command offset and is still in the
    // ShellInput state.
    if (currentUnit == null
        || inputOffset == null
        || state !is ExecutionUnitState.ShellInput) return

    // This is logged before the blank check, so empty commands are logged too.
    AiReports.TerminalHelp.logNew(context.runNodeEntity.deprecatedUid())

    val userInput = currentUnit.command

    // Empty command: show the AI input overlay instead of asking
    if (userInput.isBlank()) {
      change(AskAiInputOverlayChange(context, inputOffset))
      return
    }

    // The returned overlay is wrapped in DeleteProgressOverlaySaga and handed to askTerminalAI
    // together with the command.
    val progressOverlayEntity = change(ProgressOverlayChange(context, inputOffset, currentUnit))

    askTerminalAI(
      pluginScope,
      config,
      userInput,
      context,
      DeleteProgressOverlaySaga(progressOverlayEntity),
    )
  }
}
