package fleet.ai.frontend

import fleet.ai.frontend.AiTestHost.await
import elnovia.model.ActionContext
import elnovia.model.ActionId
import elnovia.model.buildAction
import elnovia.model.perform
import fleet.ai.frontend.AiTestHost.answers
import fleet.ai.frontend.AiTestHost.context
import fleet.ai.frontend.AiTestHost.send
import fleet.ai.frontend.actions.AiDataKeys
import fleet.ai.frontend.api.cloud.obtainGrazieCloudConfiguration
import fleet.ai.frontend.api.internal.AiAssistantTabEntity
import fleet.ai.frontend.api.internal.AiChatSnippetEntity
import fleet.ai.frontend.api.internal.ChatMessageChunk
import fleet.ai.frontend.api.internal.messages
import fleet.ai.frontend.settings.AiFeature
import fleet.ai.frontend.terminal.pasteSnippetToTerminalAction
import fleet.ai.frontend.terminal.runShellScriptInTerminalAction
import fleet.common.settings.Settings
import fleet.kernel.byUidOrNull
import fleet.ai.frontend.api.unwrap
import fleet.ai.frontend.terminal.FixCommandHintOverlayEntity
import fleet.ai.frontend.terminal.askTerminalAI
import fleet.ai.frontend.terminal.fixCommandPresenter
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
import kotlin.test.assertTrue

class TerminalAiTest {
  private fun TerminalContext.inputLine() = captureExecutionUnits().first().command

  @Test
  fun `ask AI types the answer into the terminal, and a failed command gets a hint and a fix`() {
    AiTestHost.licensed()
    val dir = AiTestHost.workspace("a.txt" to "a")
    val tab = runBlocking { navigate(terminalViewTypeId, TerminalLocation.New(dir.toFileAddress())) }!!.userEntity as TerminalTabEntity
    val context = await { tab.runTaskRequestEntity.runNodeEntity?.let { terminalContext(it) } }
    val configuration = obtainGrazieCloudConfiguration().unwrap()

    // The model stand-in answers with its request, which holds the question.
    runBlocking { askTerminalAI(AiTestHost.pluginScope, configuration, "list the files here", context) }
    assertTrue("list the files here" in context.inputLine(), context.inputLine())

    context.sendInput("\n")
    context.sendInput("ls /no-such-folder\n")
    await { context.captureExecutionUnits().firstOrNull { it.command == "ls /no-such-folder" }?.state as? ExecutionUnitState.ExecutionFinished }
    await { FixCommandHintOverlayEntity.all().firstOrNull() }
    val fix = buildAction(ActionId("test/fix"), "Fix") { dynamic(fixCommandPresenter(context, AiTestHost.pluginScope)) }
    assertTrue(ActionContext(emptyMap()).perform(fix))
    await { context.inputLine().takeIf { "ls /no-such-folder" in it } }
  }

  @Test
  fun `a shell snippet is pasted into a terminal, or run there with its output sent to the chat`() {
    AiTestHost.licensed()
    AiTestHost.workspace("a.txt" to "a")
    val tab = AiTestHost.openChat()
    tab.send("```shell\necho from-snippet\n```")
    val snippet = (tab.answers().last().chunkedContent!!.filterIsInstance<ChatMessageChunk.CodeSnippet>().single().chatSnippetEntityUID.byUidOrNull() as AiChatSnippetEntity)
    val context = tab.context().put(AiDataKeys.snippetEntity, snippet).put(AiDataKeys.aiSession, tab.chat.uid)

    assertTrue(context.perform(pasteSnippetToTerminalAction(AiTestHost.pluginScope)))
    await { TerminalTabEntity.all().mapNotNull { it.runTaskRequestEntity.runNodeEntity?.let(::terminalContext) }.firstOrNull { "echo from-snippet" in it.inputLine() } }

    Settings.set(AiFeature.Terminal.shellScriptRunner.settingsKey, true)
    try {
      assertTrue(context.perform(runShellScriptInTerminalAction()))
      // The script's output follows the task in the message, once the run has ended.
      await {
        AiAssistantTabEntity.all().flatMap { it.chat.messages() }.map { it.rawContent() }
          .firstOrNull { "from-snippet" in it.substringAfter("Terminal task: Run: echo from-snippet", "") }
      }
    } finally {
      Settings.set(AiFeature.Terminal.shellScriptRunner.settingsKey, false)
    }
  }
}
