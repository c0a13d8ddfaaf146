/*
 * Runs a chat code snippet as a shell command in a terminal and hands its output back to the AI
 * chat. The action reads the snippet text and starts executeScriptInTerminal asynchronously.
 * Meanwhile it picks or creates a chat and sends it a request that carries the still-pending
 * result as an attachment. Execution reuses the last focused terminal when it is immutable and
 * idle, otherwise opens a new one, then sends the script and waits for the matching execution unit
 * to finish. terminalScriptRunnerPrompt supplies instructions that make the model pair each shell
 * snippet with a named metadata snippet.
 */
package fleet.ai.frontend.terminal

import andel.text.charSequence
import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.takeIfExists
import fleet.ai.common.MessagePresentation
import fleet.ai.frontend.AiActionIds
import fleet.ai.frontend.actions.AiDataKeys
import fleet.ai.frontend.api.AiChatCommand
import fleet.ai.frontend.api.defaultChatType
import fleet.ai.frontend.api.internal.AiAssistantTabEntity
import fleet.ai.frontend.api.internal.navigateAndCreateNewChat
import fleet.ai.frontend.attachments.AiAttachmentOutput
import fleet.ai.frontend.settings.aiShellScriptRunnerEnabled
import fleet.ai.frontend.view.SHELL_SNIPPET_LANGUAGES
import fleet.frontend.layout.ShowOpts
import fleet.frontend.layout.lastFocusedView
import fleet.frontend.layout.lastFocusedWindow
import fleet.frontend.layout.lastShownView
import fleet.frontend.layout.show
import fleet.frontend.layout.window
import fleet.frontend.navigation.ViewEntity
import fleet.frontend.navigation.navigate
import fleet.frontend.run.impl.terminal.TerminalTabEntity
import fleet.frontend.run.impl.terminal.model.ExecutionUnitState
import fleet.frontend.run.impl.terminal.terminalContext
import fleet.frontend.run.impl.terminal.terminalWorkingDirCandidates
import fleet.kernel.change
import fleet.kernel.waitFor
import fleet.kernel.waitForNotNullWithTimeoutOrNull
import fleet.kernel.withEntities
import fleet.navigation.frontend.api.AiChatSource
import fleet.navigation.frontend.api.AiChatType
import fleet.navigation.frontend.api.TerminalLocation
import fleet.navigation.frontend.api.aiChatViewType
import fleet.navigation.frontend.api.terminalViewTypeId
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import elnovia.model.Action
import elnovia.model.buildAction

/**
 * The action requires a snippet entity in the data context; when the runner setting is off, no
 * callback is registered.
 */
fun runShellScriptInTerminalAction(): Action = buildAction(AiActionIds.runShellScriptInTerminal, "Run Shell Script in Terminal") {
  val snippetReq = required(AiDataKeys.snippetEntity)
  dynamic {
    val snippet = getValue(snippetReq)
    if (aiShellScriptRunnerEnabled()) {
      callback {
        coroutineScope.launch {
          val contextualLines = snippet.document.text.view().charSequence().toString()
          // This starts before the chat lookup so the terminal work runs concurrently, and the
          // Deferred itself goes into the attachment, so the request is sent without waiting for
          // the output.
          val response = async { executeScriptInTerminal(contextualLines) }
          val focusedView = lastFocusedView(aiChatViewType)
                            ?: lastShownView(aiChatViewType)
          val window = lastFocusedWindow()
          // With no chat view focused or shown, a fresh chat is created; otherwise the assistant
          // tab of type Tasks or LLM whose view entities include that view is reused, falling back
          // to a new chat when none matches.
          val chat = if (focusedView == null) {
            navigateAndCreateNewChat(window, null, AiChatSource.User, defaultChatType())
          }
          else {
            AiAssistantTabEntity.all().find {
              it.chatType in listOf(AiChatType.Tasks, AiChatType.LLM) &&
              entities(ViewEntity.userEntityAttr,
                       it).contains(focusedView)
            } ?: navigateAndCreateNewChat(window, null, AiChatSource.User, defaultChatType())
          }
          val actionOutput = "Run: $contextualLines"
          // When no chat is obtained, nothing is sent; the attachment's size is the length of the
          // "Run: " label, not of the output.
          chat?.sendChannel?.send(AiChatCommand.NewRequest(userInput = """
            You have a terminal task and it's output.
            Use the ✅ in success or ❌ in failure. Suggest next steps with terminal snippets to the user.
            Next steps shouldn't go deep. It MUST be a choice for a user to go further, not a complete plan.
            Terminal task: $actionOutput
            
            """.trimIndent(),
                                                           attachments = listOf(AiAttachmentOutput(response) to actionOutput.length.toLong()),
                                                           snippets = listOf(),
                                                           presentation = MessagePresentation.Text.Markdown(actionOutput)))
        }
      }
    }
  }
}

private const val RESPONSE_TIMEOUT = 3000L
/**
 * Returns this run's terminal output, or a short message when no terminal could be opened or its
 * context did not appear in time.
 */
private suspend fun executeScriptInTerminal(script: String): String {
  return (navigateToExistingTerminal()
           ?: navigateToNewTerminal())
           ?.let { it.userEntity as? TerminalTabEntity }
           ?.let { terminalTab ->
             withEntities(terminalTab) {
               // A freshly opened terminal may not have a run node yet, so the context is polled
               // for up to RESPONSE_TIMEOUT (3000 ms).
               val ctx = waitForNotNullWithTimeoutOrNull(RESPONSE_TIMEOUT) {
                 terminalTab.runTaskRequestEntity.runNodeEntity?.let { runNode ->
                   terminalContext(runNode = runNode)
                 }
               } ?: return@withEntities "Couldn't set up the terminal"

               // Marking the context immutable is what later lets isExistingTerminalReady accept
               // this terminal for reuse.
               ctx.setImmutable(true)
               // Earlier runs of the same script in this terminal are not this run's.
               val earlierRuns = ctx.captureExecutionUnits().count { it.command.toString().startsWith(script) }
               // The execution unit is matched by the command text beginning with the script, since
               // the sent input is the script plus a newline; the units come newest first.
               fun thisRun() = ctx.captureExecutionUnits().filter { it.command.toString().startsWith(script) }
                 .dropLast(earlierRuns).firstOrNull()
               // Example: with two earlier units for the same script, the filtered list after
               // sending is [new, old1, old2], and dropLast(2) leaves [new]; before the new unit
               // appears, the list becomes empty and thisRun returns null.
               ctx.sendInput("$script\n")
               // If the command does not finish within 3000 ms, the wait just ends and the unit's
               // text so far is returned, or an empty string when no unit matched.
               withTimeoutOrNull(RESPONSE_TIMEOUT) {
                 waitFor {
                   thisRun()?.state is ExecutionUnitState.ExecutionFinished
                 }
               }
               thisRun()?.text?.toString().orEmpty()
             }
           } ?: "Couldn't open the terminal"
}

// Reuses the last focused terminal only if it is idle.
private suspend fun navigateToExistingTerminal(): ViewEntity<TerminalLocation>? {
  val view = lastFocusedView(terminalViewTypeId) ?: return null
  // Inside a change transaction the view is checked for still existing and, if it has a window,
  // shown there with forceShow; a deleted view yields null.
  val existingViewOrDie = change {
    takeIfExists(view)?.also {
      window(view)?.let { w ->
        show(
          view = view,
          opts = ShowOpts(forceShow = true,
                          targetWindow = w))
      }
    }
  }
  // The view is shown before readiness is checked, so a busy terminal is still brought to front
  // even though null is returned and a new terminal is opened.
  return existingViewOrDie?.takeIf {
    isExistingTerminalReady(it)
  }
}

// A terminal is ready when it is immutable and not running a command.
private suspend fun isExistingTerminalReady(view: ViewEntity<*>): Boolean {
  val terminalTab = view.userEntity as? TerminalTabEntity
  // A view that is not a terminal tab, or whose run node does not appear within 3000 ms, is not
  // ready.
  val ctx = waitForNotNullWithTimeoutOrNull(RESPONSE_TIMEOUT) {
    terminalTab?.runTaskRequestEntity?.runNodeEntity?.let { runNode ->
      terminalContext(runNode = runNode)
    }
  } ?: return false
  // Comparing with true makes a null flag count as not ready; only the newest execution unit is
  // inspected, and a terminal with no units is ready.
  if (ctx.isImmutable == true) {
    val lastExecution = ctx.captureExecutionUnits().firstOrNull()
    val ready = if (lastExecution == null ||
                    lastExecution.state !is ExecutionUnitState.ExecutionInProgress)
                  true
                else false
    return ready
  }
  return false
}

private suspend fun navigateToNewTerminal(): ViewEntity<*>? {
  // Without any working directory candidate no terminal is opened, and executeScriptInTerminal
  // then reports that it couldn't open the terminal.
  val terminalWorkingDirCandidate = terminalWorkingDirCandidates().firstOrNull()
                                    ?: return null
  val view = navigate(viewType = terminalViewTypeId, location = TerminalLocation.New(terminalWorkingDirCandidate),
                      opts = ShowOpts(forceShow = true,
                                      targetWindow = lastFocusedWindow()))
  return view
}

/**
 * trimMargin strips everything up to each leading '|', so source indentation doesn't reach the
 * model; the language list is read from SHELL_SNIPPET_LANGUAGES on every call.
 */
fun terminalScriptRunnerPrompt() = """
  |You are a specialized assistant for running shell scripts (in any shell language from: ${SHELL_SNIPPET_LANGUAGES.joinToString()}) in the terminal.
  |For each shell script snippet, you MUST provide a corresponding metadata snippet with language 'script' and properties (name) as in examples below:
  |
  |Examples:
  |```bash
  |npm install
  |```
  |```script
  |name=Install dependencies
  |```
  |=======================================================================================================
  |```shell
  |echo "Hello, World!"
  |```
  |```script
  |name=Print greeting
  |```
  |=======================================================================================================
  |Start the Vite development server to see your application in action. You can use the following command:
  |```bash
  |npm run dev
  |```
  |```script
  |name=Start Vite development server
  |```
  |
  |Guidelines:
  |1. ALWAYS ensure the script is syntactically correct and safe to run.
  |2. Provide a meaningful name for the script using name.
  |3. The name should describe the main action or purpose of the script succinctly.
  |4. Avoid running scripts that can cause harm or require elevated privileges without explicit confirmation.
  |5. Avoid adding any comments and other non-essential for execution information.
  |
  |This prompt is designed to assist in understanding and executing shell scripts with clear intentions and safety considerations.
  """.trimMargin()
