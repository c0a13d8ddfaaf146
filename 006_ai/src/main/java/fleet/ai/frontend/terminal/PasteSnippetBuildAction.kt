/*
 * Builds a presenter whose callback pastes an AI snippet into a terminal. The window, snippet and
 * session keys are declared at build time and read only inside a coroutine the callback launches.
 * The callback uses the last focused terminal view, or opens a new one. It sends the snippet when
 * that view holds a terminal tab, and otherwise only reveals the view.
 */
package fleet.ai.frontend.terminal

import fleet.ai.frontend.actions.AiDataKeys
import fleet.frontend.actions.FleetDataKeys
import fleet.frontend.layout.ShowOpts
import fleet.frontend.layout.lastFocusedView
import fleet.frontend.navigation.navigate
import fleet.frontend.run.impl.terminal.TerminalTabEntity
import fleet.frontend.run.impl.terminal.terminalWorkingDirCandidates
import fleet.kernel.change
import fleet.kernel.withEntities
import fleet.navigation.frontend.api.TerminalLocation
import fleet.navigation.frontend.api.terminalViewTypeId
import kotlinx.coroutines.launch
import elnovia.model.ActionBuilder
import elnovia.model.Presenter

internal object PasteSnippetBuildAction : (ActionBuilder) -> Presenter {
  override fun invoke(builder: ActionBuilder): Presenter {
    val windowKey = builder.required(FleetDataKeys.window)
    val snippetKey = builder.required(AiDataKeys.snippetEntity)
    val sessionKey = builder.required(AiDataKeys.aiSession)
    return builder.callback {
      val context = this
      context.coroutineScope.launch {
        val window = context.getValue(windowKey)
        val snippet = context.getValue(snippetKey)
        val sessionId = context.getValue(sessionKey)
        val focused = lastFocusedView(terminalViewTypeId)
          ?.let { id -> change { id.terminalViewEntity } }
          ?: run {
            // No usable terminal view: open a new terminal in the first candidate working directory
            val workingDir = terminalWorkingDirCandidates().firstOrNull() ?: return@launch
            navigate(terminalViewTypeId, TerminalLocation.New(workingDir), ShowOpts(requestFocus = true, window = window))
          }
        val terminal = focused?.userEntity
        // A null or non-tab user entity skips sending and falls through to revealing the view, if
        // there is one.
        if (terminal is TerminalTabEntity) {
          withEntities(terminal) {
            sendSnippetToTerminal(snippet, sessionId, terminal)
          }
        }
        else if (focused != null) {
          change { focused.revealViewEntity() }
        }
      }
    }
  }
}
