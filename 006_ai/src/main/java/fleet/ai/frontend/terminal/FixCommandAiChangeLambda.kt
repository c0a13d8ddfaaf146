/*
 * Packages stop-button creation as a ChangeScope function, so the terminal context and job can be
 * passed wherever a change lambda is expected.
 */
package fleet.ai.frontend.terminal

import com.jetbrains.rhizomedb.ChangeScope
import fleet.frontend.run.impl.terminal.TerminalContext
import kotlinx.coroutines.Job

internal class FixCommandAiChangeLambda(private val context: TerminalContext, private val job: Job) : Function1<ChangeScope, Unit> {
  override fun invoke(changeScope: ChangeScope) {
    changeScope.createStopButton(terminalContext = context, job)
  }
}
