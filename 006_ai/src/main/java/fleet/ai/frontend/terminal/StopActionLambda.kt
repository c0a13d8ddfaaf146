/*
 * Builds the stop action for an AI request. Performing the action logs a stop report for the
 * output holder's id and then cancels the request job.
 */
package fleet.ai.frontend.terminal

import fleet.ai.frontend.api.internal.AiReports
import fleet.common.run.api.RunNodeEntity
import fleet.kernel.deprecatedUid
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import elnovia.model.ActionBuilder
import elnovia.model.Presenter

internal class StopActionLambda(private val outputHolder: RunNodeEntity, private val requestJob: Job) : Function1<ActionBuilder, Presenter> {
  override fun invoke(builder: ActionBuilder) = builder.callback {
    val performScope = this
    // Both steps run in one coroutine of the perform scope, so the stop is logged before
    // cancellation.
    performScope.coroutineScope.launch {
      AiReports.TerminalHelp.logStop(outputHolder.deprecatedUid())

      requestJob.cancel()
    }
  }
}
