/*
 * Database change that finds or creates the single progress overlay of the run node and places it
 * right after the typed command. It returns the entity so the caller can delete it later.
 */
package fleet.ai.frontend.terminal

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.entities

import fleet.frontend.run.impl.terminal.TerminalContext
import fleet.frontend.run.impl.terminal.model.CapturedExecutionUnit
import fleet.frontend.run.impl.terminal.view.TerminalOverlayEntity
import fleet.frontend.run.impl.terminal.view.TerminalTextOverlayEntity

internal class ProgressOverlayChange(
  private val context: TerminalContext,
  private val inputOffset: Long?,
  private val currentUnit: CapturedExecutionUnit
) : (ChangeScope) -> ProgressOverlayEntity {
  /**
   * The offset is inputOffset plus command length, e.g. 40 + "ls -la" (6) = 46, and it is
   * reassigned on a reused overlay too. A null inputOffset throws NullPointerException, which
   * AskAiSaga rules out by returning earlier.
   */
  override fun invoke(changeScope: ChangeScope): ProgressOverlayEntity {
    val progressOverlayEntity = changeScope.run {
      (entities(TerminalOverlayEntity.outputHolderAttr, context.runNodeEntity)
        .filterIsInstance<ProgressOverlayEntity>()
        .let { overlays ->
          // at most one progress overlay is expected per run node
          require(overlays.size <= 1) {
            "Collection contains more than one matching element: ${overlays[0]}, ${overlays[1]}"
          }
          // A second match fails the require with IllegalArgumentException, while no match leads
          // to a fresh overlay that grabs focus.
          overlays.firstOrNull()
        } ?: changeScope.new(ProgressOverlayEntity) {
        set(TerminalOverlayEntity.outputHolderAttr, context.runNodeEntity)
        set(TerminalTextOverlayEntity.offsetAttr, inputOffset!! + currentUnit.command.length)
        set(TerminalTextOverlayEntity.grabFocusAttr, true)
      }).also {
        set(it, TerminalTextOverlayEntity.offsetAttr, inputOffset!! + currentUnit.command.length)
      }
    }
    return progressOverlayEntity
  }
}
