/*
 * Builds a session body that gets a flow from TerminalCodeEngine.fixCommand through a Grazie
 * client and runs it in a child coroutine of the receiver scope. It then registers that job within
 * a change.
 */
package fleet.ai.frontend.terminal

import fleet.ai.frontend.api.cloud.GrazieCloudConfiguration
import fleet.ai.frontend.api.cloud.withGrazieClient
import fleet.frontend.run.impl.terminal.TerminalContext
import fleet.kernel.change
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// The captured configuration is used; the one passed to the lambda is ignored.
internal fun fixCommandAiSession(
  configuration: GrazieCloudConfiguration,
  context: TerminalContext,
  onFirst: (suspend () -> Unit),
): suspend CoroutineScope.(GrazieCloudConfiguration) -> Unit = { _ ->
  val flow = withGrazieClient(configuration) { client ->
    val terminalCodeEngine = TerminalCodeEngine(context, client)
    terminalCodeEngine.fixCommand()
  }
  val job = launch {
    // launch returns at once, so the change below runs without waiting for the flow to finish.
    launchTerminalJob(flow, context, onFirst)
  }
  change {
    job.cancelJobOnChange(context)
  }
}
