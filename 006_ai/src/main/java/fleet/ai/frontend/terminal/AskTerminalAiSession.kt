/*
 * Converts a natural-language request into a command flow through a Grazie client, then streams
 * that flow into the terminal as a child job of the receiver scope.
 */
package fleet.ai.frontend.terminal

import fleet.ai.frontend.api.cloud.GrazieCloudConfiguration
import fleet.ai.frontend.api.cloud.withGrazieClient
import fleet.frontend.run.impl.terminal.TerminalContext
import fleet.kernel.change
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.askTerminalAiSession(
  configuration: GrazieCloudConfiguration,
  context: TerminalContext,
  request: CharSequence,
  onFirst: suspend () -> Unit,
) {
  val flow = withGrazieClient(configuration) { client ->
    TerminalCodeEngine(context, client).textToCommand.convert(request = request.toString())
  }

  val job = launch { launchTerminalJob(flow, context, onFirst) }
  // The stop button needs the launched job to cancel, so it can only be created after launch.
  change {
    createStopButton(terminalContext = context, job)
  }
}
