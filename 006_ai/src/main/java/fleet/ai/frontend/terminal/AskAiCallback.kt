/*
 * Callback that starts a saga bound to the plugin scope and runs AskAiSaga in it for the terminal
 * context held since construction.
 */
package fleet.ai.frontend.terminal

import fleet.frontend.run.impl.terminal.TerminalContext
import fleet.kernel.plugins.PluginScope
import fleet.kernel.saga

import elnovia.model.PerformScope

internal class AskAiCallback(private val pluginScope: PluginScope, private val context: TerminalContext) : (PerformScope) -> Unit {
  override fun invoke(scope: PerformScope) {
    saga(pluginScope) {
      AskAiSaga(context, pluginScope)(this)
    }
  }
}
