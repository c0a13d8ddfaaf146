/*
 * Decides, when invoked with a presenter scope, whether to register the Ask AI callback for a
 * terminal. It looks only at the first captured execution unit and registers the callback only
 * when shell integration is enabled and the terminal is not immutable.
 */
package fleet.ai.frontend.terminal

import fleet.frontend.run.impl.terminal.TerminalContext
import fleet.frontend.run.impl.terminal.model.ExecutionUnitState
import fleet.frontend.run.impl.terminal.terminalShellIntegration
import fleet.frontend.settings.queryFrontendSettings
import fleet.kernel.plugins.PluginScope
import elnovia.model.PresenterScope

internal class AskAiActionLambda(private val context: TerminalContext, private val pluginScope: PluginScope) : Function1<PresenterScope, Unit> {
  override fun invoke(presenterScope: PresenterScope) {
    val executionUnits = context.captureExecutionUnits()
    // An empty unit list gives a null state, which counts as idle here.
    val unit = executionUnits.firstOrNull()
    val state = unit?.state
    // Only offered while the terminal is idle or waiting for shell input
    if (state == null || state is ExecutionUnitState.ShellInput) {
      if (queryFrontendSettings(terminalShellIntegration) == true && context.isImmutable == false) {
          presenterScope.callback(AskAiCallback(pluginScope = pluginScope, context))
      }
    }
  }
}
