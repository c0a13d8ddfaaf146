/*
 * Change function that brings a terminal view forward in its window, unmaximizing the editor, and
 * returns the view, or null once it no longer exists.
 */
package fleet.ai.frontend.terminal

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.takeIfExists

import fleet.frontend.layout.ShowOpts
import fleet.frontend.layout.show
import fleet.frontend.layout.window
import fleet.frontend.navigation.ViewEntity
import fleet.navigation.frontend.api.TerminalLocation

private class ShowTerminalChange(private val terminal: ViewEntity<TerminalLocation>) : (ChangeScope) -> ViewEntity<TerminalLocation>? {
  override fun invoke(change: ChangeScope): ViewEntity<TerminalLocation>? {
    val viewEntity = terminal.takeIfExists() ?: return null
    // With no window found, nothing is shown, yet the existing view is still returned.
    terminal.window()?.let { window ->
      change.show(
        terminal,
        ShowOpts(
          unmaximizeEditor = true,
          window = window
        )
      )
    }
    return viewEntity
  }
}
