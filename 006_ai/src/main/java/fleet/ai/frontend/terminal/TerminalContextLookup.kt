/*
 * Resolves the terminal context behind a terminal tab by following its run task request to its run
 * node, giving null while no run node is set.
 */
package fleet.ai.frontend.terminal

import com.jetbrains.rhizomedb.Entity

import fleet.common.run.api.RunNodeEntity
import fleet.frontend.run.impl.terminal.TerminalContext
import fleet.frontend.run.impl.terminal.TerminalTabEntity
import fleet.frontend.run.impl.terminal.terminalContext

internal class TerminalContextLookup(private val terminalEntity: Entity) : Function0<TerminalContext?> {
  override fun invoke(): TerminalContext? {
    // The cast throws ClassCastException when the entity is not a TerminalTabEntity.
    return (terminalEntity as TerminalTabEntity)
      .runTaskRequestEntity
      .runNodeEntity
      ?.let { runNodeEntity ->
        runNodeEntity.terminalContext()
      }
  }
}
