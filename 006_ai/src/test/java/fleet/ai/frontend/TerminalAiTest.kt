/*
 * Exercises the AI terminal features end to end on a licensed test host with a fresh workspace.
 * The first test opens a terminal by navigation and renders its view in a Compose UI test. It asks
 * AI from the terminal's menu and expects the answer on the terminal's input line. It then runs a
 * failing command and expects a hint overlay, then the FixCommand menu action. The second test
 * takes a shell snippet from a chat answer, pastes it into a terminal, then runs it with the
 * script-runner setting on and waits for its output in the chat. Each asynchronous check waits
 * through await with a block that yields null until the expected state appears.
 */
package fleet.ai.frontend

import fleet.ai.frontend.AiTestHost.await
import elnovia.model.ActionContext
import elnovia.model.perform
import fleet.ai.frontend.AiTestHost.answers
import fleet.ai.frontend.AiTestHost.context
import fleet.ai.frontend.AiTestHost.send
import fleet.ai.frontend.actions.AiDataKeys
import fleet.ai.frontend.api.internal.AiAssistantTabEntity
import fleet.ai.frontend.api.internal.AiChatSnippetEntity
import fleet.ai.frontend.api.internal.ChatMessageChunk
import fleet.ai.frontend.api.internal.messages
import fleet.ai.frontend.settings.AiFeature
import fleet.ai.frontend.terminal.pasteSnippetToTerminalAction
import fleet.ai.frontend.terminal.runShellScriptInTerminalAction
import fleet.common.settings.Settings
import fleet.kernel.byUidOrNull
import fleet.ai.frontend.terminal.FixCommandHintOverlayEntity
import fleet.api.toFileAddress
import fleet.frontend.run.impl.terminal.model.ExecutionUnitState
import fleet.frontend.navigation.navigate
import fleet.frontend.run.impl.terminal.TerminalContext
import fleet.frontend.run.impl.terminal.TerminalTabEntity
import fleet.frontend.run.impl.terminal.terminalContext
import fleet.navigation.frontend.api.TerminalLocation
import fleet.navigation.frontend.api.terminalViewTypeId
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.runComposeUiTest
import elnovia.ElnoviaContext
import fleet.ai.frontend.terminal.AiTerminalActionIds
import fleet.frontend.LocalPluginScope
import fleet.frontend.navigation.RenderOptions
import fleet.frontend.run.impl.terminal.menuActions
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class TerminalAiTest {
  /**
   * The command text of the first captured execution unit; the tests read it to see what was put
   * on the prompt, before or without running it.
   */
  private fun TerminalContext.inputLine() = captureExecutionUnits().first().command

  /**
   * Order matters: the AI input must be answered and its line run before the failing command is
   * sent, so that the failing command has its own execution unit.
   */
  @Test
  fun `ask AI types the answer into the terminal, and a failed command gets a hint and a fix`() = runComposeUiTest {
    AiTestHost.licensed()
    val dir = AiTestHost.workspace("a.txt" to "a")
    // navigate is a suspending call, hence runBlocking inside the UI test body; the !! makes a
    // missing terminal view fail at once.
    val view = runBlocking { navigate(terminalViewTypeId, TerminalLocation.New(dir.toFileAddress())) }!!
    // The terminal context exists only once the tab's run-node entity is set, so the block yields
    // null, and await keeps waiting, until then.
    val context = await { (view.userEntity as TerminalTabEntity).runTaskRequestEntity.runNodeEntity?.let { terminalContext(it) } }

    // Ask AI from the terminal's menu opens the AI input; Enter there asks the model, whose stand-in answers with its request.
    setContent { CompositionLocalProvider(LocalPluginScope provides AiTestHost.pluginScope) { ElnoviaContext().apply { view.view.renderer!!(this, RenderOptions()) }.Emitted() } }
    // single fails unless the menu holds exactly one AskAi action, and perform must report that
    // the action ran.
    assertTrue(ActionContext(emptyMap()).perform(context.menuActions().single { it.id == AiTerminalActionIds.AskAi.id }))
    // The AI input is composed asynchronously, so the test waits up to ten seconds for a node that
    // accepts text before typing into it.
    waitUntil(timeoutMillis = 10_000) { onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
    onNode(hasSetTextAction()).performTextInput("list the files here")
    onNode(hasSetTextAction()).performKeyInput { pressKey(Key.Enter) }
    // The answer is typed onto the prompt, not run, so the request text shows up in the input
    // line.
    await { context.inputLine().takeIf { "list the files here" in it } }

    // Enter runs whatever the answer left on the line, which frees the prompt for the next
    // command.
    context.sendInput("\n")
    context.sendInput("ls /no-such-folder\n")
    // The as? cast yields null for every state but ExecutionFinished, so this waits until the
    // failing command has ended.
    await { context.captureExecutionUnits().firstOrNull { it.command == "ls /no-such-folder" }?.state as? ExecutionUnitState.ExecutionFinished }
    await { FixCommandHintOverlayEntity.all().firstOrNull() }
    assertTrue(ActionContext(emptyMap()).perform(context.menuActions().single { it.id == AiTerminalActionIds.FixCommand.id }))
    // The answer to FixCommand carries the failed command, so that command must come back onto the
    // input line.
    assertTrue("ls /no-such-folder" in await { context.inputLine().takeIf { "ls /no-such-folder" in it } })
  }

  /**
   * The paste must come first: it checks the snippet entity and data keys before the run path adds
   * the setting and the chat output.
   */
  @Test
  fun `a shell snippet is pasted into a terminal, or run there with its output sent to the chat`() {
    AiTestHost.licensed()
    AiTestHost.workspace("a.txt" to "a")
    val tab = AiTestHost.openChat()
    tab.send("```shell\necho from-snippet\n```")
    // Resolves the only code-snippet chunk of the last answer to its entity by uid; the cast fails
    // the test if the uid names another kind of entity.
    val snippet = (tab.answers().last().chunkedContent!!.filterIsInstance<ChatMessageChunk.CodeSnippet>().single().chatSnippetEntityUID.byUidOrNull() as AiChatSnippetEntity)
    // The terminal actions read the snippet and the chat session from these two data keys.
    val context = tab.context().put(AiDataKeys.snippetEntity, snippet).put(AiDataKeys.aiSession, tab.chat.uid)

    assertTrue(context.perform(pasteSnippetToTerminalAction(AiTestHost.pluginScope)))
    // Every terminal tab is searched because the paste may land in a tab other than any opened
    // before.
    await { TerminalTabEntity.all().mapNotNull { it.runTaskRequestEntity.runNodeEntity?.let(::terminalContext) }.firstOrNull { "echo from-snippet" in it.inputLine() } }

    // The run action is checked only with this setting on; finally turns it back off even when the
    // run fails, since Settings outlive the test.
    Settings.set(AiFeature.Terminal.shellScriptRunner.settingsKey, true)
    try {
      assertTrue(context.perform(runShellScriptInTerminalAction()))
      // The script's output follows the task in the message, once the run has ended.
      await {
        // substringAfter returns its default when the marker is missing, so only output that
        // follows the task line counts: "Terminal task: Run: echo from-snippet\nfrom-snippet"
        // gives "\nfrom-snippet", which matches.
        AiAssistantTabEntity.all().flatMap { it.chat.messages() }.map { it.rawContent() }
          .firstOrNull { "from-snippet" in it.substringAfter("Terminal task: Run: echo from-snippet", "") }
      }
    } finally {
      Settings.set(AiFeature.Terminal.shellScriptRunner.settingsKey, false)
    }
  }
}
