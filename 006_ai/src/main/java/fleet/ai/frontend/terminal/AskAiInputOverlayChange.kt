/*
 * Database change that makes sure the run node has one AI input overlay at the given offset,
 * reusing an existing overlay or creating one that grabs focus.
 */
package fleet.ai.frontend.terminal

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.entities

import fleet.frontend.run.impl.terminal.TerminalContext
import fleet.frontend.run.impl.terminal.view.TerminalOverlayEntity
import fleet.frontend.run.impl.terminal.view.TerminalTextOverlayEntity

internal class AskAiInputOverlayChange(
  private val context: TerminalContext,
  private val inputOffset: Long?
) :
  (ChangeScope) -> Unit {
  /**
   * After the lookup the offset is written again, so a reused overlay moves to the new command
   * position; for a fresh overlay this repeats the value set at creation.
   */
  override fun invoke(scope: ChangeScope): Unit = with(scope) {
    (
      entities(TerminalOverlayEntity.outputHolderAttr, context.runNodeEntity)
        .filterIsInstance<AIInputOverlayEntity>()
        .let { overlays ->
          // at most one input overlay is expected per run node
          require(overlays.size <= 1) {
            "Collection contains more than one matching element: ${overlays[0]}, ${overlays[1]}"
          }
          // Two or more matches fail the require above with IllegalArgumentException, while zero
          // matches give null, so the elvis branch creates a new overlay.
          overlays.firstOrNull()
        } ?: scope.new(AIInputOverlayEntity) {
        set(TerminalOverlayEntity.outputHolderAttr, context.runNodeEntity)
        set(TerminalTextOverlayEntity.offsetAttr, inputOffset)
        set(TerminalTextOverlayEntity.grabFocusAttr, true)
      }
      ).also { overlay ->
      scope.set(overlay, TerminalTextOverlayEntity.offsetAttr, inputOffset)
    }
  }
}
