/*
 * Finds or creates the one progress overlay on the terminal's run node and places it just after
 * the current command's text.
 */
package fleet.ai.frontend.terminal

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.entities
import fleet.frontend.run.impl.terminal.TerminalContext
import fleet.frontend.run.impl.terminal.model.CapturedExecutionUnit
import fleet.frontend.run.impl.terminal.view.TerminalOverlayEntity
import fleet.frontend.run.impl.terminal.view.TerminalTextOverlayEntity

internal fun ChangeScope.progressOverlayEntityAction(
  context: TerminalContext,
  inputOffset: Long,
  currentUnit: CapturedExecutionUnit,
): ProgressOverlayEntity {
  val overlays = entities(TerminalOverlayEntity.outputHolderAttr, context.runNodeEntity)
    .filterIsInstance<ProgressOverlayEntity>()
  // At most one progress overlay may be attached to a run node.
  require(overlays.size <= 1) {
    "Collection contains more than one matching element: ${overlays[0]}, ${overlays[1]}"
  }
  // An existing overlay is reused; a new one is bound to the run node and grabs focus.
  val entity = overlays.singleOrNull()
    ?: new(ProgressOverlayEntity) {
      it.set(TerminalOverlayEntity.outputHolderAttr, context.runNodeEntity)
      it.set(TerminalTextOverlayEntity.offsetAttr, inputOffset + currentUnit.command.length)
      it.set(TerminalTextOverlayEntity.grabFocusAttr, true)
    }
  // Set again so that a reused overlay also moves to the current input: inputOffset 10 with
  // command "ls -la" gives 16.
  entity.apply {
    set(TerminalTextOverlayEntity.offsetAttr, inputOffset + currentUnit.command.length)
  }
  return entity
}
