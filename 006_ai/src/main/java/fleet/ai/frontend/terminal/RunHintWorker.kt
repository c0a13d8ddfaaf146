/*
 * Waits for the run node's terminal context, then feeds each result of a reactive hint query into
 * a collector that tracks which hints were already shown.
 */
package fleet.ai.frontend.terminal

import fleet.common.run.api.RunNodeEntity
import fleet.frontend.FeatureFlags
import fleet.frontend.run.impl.terminal.TerminalContext
import fleet.frontend.run.impl.terminal.terminalContext
import fleet.kernel.queryAsFlow
import fleet.kernel.waitForNotNullWithTimeoutOrNull

import kotlinx.coroutines.flow.collectLatest

internal suspend fun runHintWorker(runNodeEntity: RunNodeEntity) {
  // Gives up when no terminal context shows up within 5 seconds
  val terminalContext: TerminalContext =
    waitForNotNullWithTimeoutOrNull(5000) { runNodeEntity.terminalContext() }
    ?: return

  var hintShown = false
  // Starts true when the fix-command AI flag is off, so the fix hint counts as already shown.
  var fixHintShown = !FeatureFlags.terminalFixCommandAi
  // The flags live here and reach the collector only through getter and setter lambdas, so they
  // persist across query results; collectLatest cancels a still-running collection when a newer
  // result arrives.
  queryAsFlow { hintQuery(runNodeEntity) }
    .collectLatest(hintCollector(terminalContext, runNodeEntity, hintShown = { hintShown }, setHintShown = { hintShown = true }, fixHintShown = { fixHintShown }, setFixHintShown = { fixHintShown = true }))
}
