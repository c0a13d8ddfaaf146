/*
 * An input-state updater that returns the given state made read-only. askAiAndRestoreInput later
 * sets it writable again.
 */
package fleet.ai.frontend.terminal

import fleet.frontend.run.impl.terminal.view.TerminalOverlayInputState

object SetInputNotWritable : (TerminalOverlayInputState) -> TerminalOverlayInputState {
  override fun invoke(state: TerminalOverlayInputState): TerminalOverlayInputState = state.setWritable(false)
}
