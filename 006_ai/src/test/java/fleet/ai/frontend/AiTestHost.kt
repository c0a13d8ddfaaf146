package fleet.ai.frontend

import kotlinx.coroutines.delay
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import elnovia.ElnoviaContext
import fleet.ai.frontend.view.aiAssistantTool
import fleet.frontend.LocalPluginScope
import ai.grazie.model.task.library.v2.chat.TasksChatFunctionResponseMessage
import androidx.compose.runtime.mutableStateOf
import elnovia.StateCell
import elnovia.model.ActionContext
import elnovia.model.components.TextInputData
import elnovia.model.performAction
import fleet.ai.frontend.api.AiChatCommand
import elnovia.ui.components.createTextInputData
import elnovia.ui.events.HandlerScope
import fleet.ai.frontend.actions.AiDataKeys
import fleet.ai.frontend.actions.sendMessageToChat
import fleet.ai.frontend.api.internal.AiAssistantTabEntity
import fleet.ai.frontend.api.internal.AiChatAssistantMessage
import fleet.ai.frontend.api.internal.ChatMessageEntity
import fleet.ai.frontend.api.internal.collectChatFunctions
import fleet.ai.frontend.api.internal.messages
import fleet.ai.frontend.auth.acceptConsent
import fleet.ai.frontend.auth.login
import fleet.ai.frontend.auth.logout
import fleet.authentication.JbaAuthenticationStatus
import fleet.authentication.jbaAuthenticationStatus
import fleet.api.toFileAddress
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.common.license.FleetLicense
import fleet.kernel.shared
import fleet.common.license.FleetLicenseKind
import fleet.common.license.setLicensesForTest
import fleet.frontend.actions.FleetDataKeys
import fleet.frontend.layout.ShowOpts
import fleet.frontend.navigation.navigate
import fleet.frontend.ui.layout.window.WindowEntity
import fleet.kernel.changeBlocking
import fleet.kernel.plugins.PluginScope
import fleet.kernel.plugins.loadPlugin
import fleet.navigation.frontend.api.AiChatLocation
import fleet.navigation.frontend.api.AiChatSource
import fleet.navigation.frontend.api.AiChatType
import fleet.navigation.frontend.api.aiChatViewType
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

/** The AI plug-in, loaded once for the tests, and what a test does as its user does. */
object AiTestHost {
  val plugin = loadPlugin(AiPlugin())
  val pluginScope = PluginScope()
  val window = changeBlocking { new(WindowEntity) }

  /** Signs in with an AI licence that the test itself gives, and accepts the AI terms. */
  fun licensed(kind: FleetLicenseKind = FleetLicenseKind.JetBrainsAiPro) = runBlocking {
    login()
    setLicensesForTest(user(), listOf(FleetLicense(kind)))
    acceptConsent()
  }

  fun unlicensed() = runBlocking {
    (jbaAuthenticationStatus() as? JbaAuthenticationStatus.Authenticated)?.let { setLicensesForTest(it.user, emptyList()) }
    logout()
  }

  private fun user() = (jbaAuthenticationStatus() as JbaAuthenticationStatus.Authenticated).user

  /** A new chat, opened as a view. */
  fun openChat(type: AiChatType = AiChatType.LLM): AiAssistantTabEntity = runBlocking {
    navigate(aiChatViewType, AiChatLocation(null, AiChatSource.User, type), ShowOpts(window = window))!!.userEntity as AiAssistantTabEntity
  }

  fun AiAssistantTabEntity.context(): ActionContext = ActionContext(mapOf(FleetDataKeys.window to window, AiDataKeys.aiChatTab to this))

  /** Sends the text as the chat's input does, then waits until the chat has answered it. */
  fun AiAssistantTabEntity.send(text: String) = send(StateCell(mutableStateOf(createTextInputData(text))))

  fun AiAssistantTabEntity.send(input: StateCell<TextInputData>) {
    val before = chat.messages().size
    HandlerScope(context()).sendMessageToChat(pluginScope, input, this)
    awaitAnswer { chat.messages().size > before + 1 }
  }

  fun AiAssistantTabEntity.awaitAnswer(done: () -> Boolean = { true }) =
    await(30_000) { true.takeIf { done() && !waitingForResponse() && chat.messages().lastOrNull()?.isUserMsg == false } }

  /** Runs a chat command as its slash command does, then waits until the chat is idle. */
  fun AiAssistantTabEntity.command(command: AiChatCommand): Boolean =
    performAction(context().put(AiDataKeys.aiChatCommand, command), AiActions.ChatCommand.trigger).also { Thread.sleep(200); awaitIdle() }

  fun AiAssistantTabEntity.awaitIdle() = await(30_000) { true.takeIf { !waitingForResponse() } }

  /** Waits until [f] gives a value, asking again every 50 ms, so also for what is not in the database: files, the clipboard. */
  fun <T : Any> await(timeoutMillis: Long = 20_000, f: () -> T?): T = runBlocking {
    withTimeout(timeoutMillis) { var value = f(); while (value == null) { delay(50); value = f() }; value }
  }

  /** A workspace folder with [files] (path to text), opened as the workspace in place of the one before. */
  fun workspace(vararg files: Pair<String, String>): java.nio.file.Path {
    val dir = java.nio.file.Files.createTempDirectory("ai-ws")
    files.forEach { (path, text) -> dir.resolve(path).also { java.nio.file.Files.createDirectories(it.parent) }.toFile().writeText(text) }
    changeBlocking {
      shared {
        (SharedWorkspaceRootEntity.all() + SharedProjectRootEntity.all()).forEach { delete(it) }
        new(SharedWorkspaceRootEntity) { it[SharedWorkspaceRootEntity.dirAddressAttr] = dir.toFileAddress() }
        new(SharedProjectRootEntity) { it[SharedProjectRootEntity.addressAttr] = dir.toFileAddress() }
      }
    }
    return dir
  }

  /** The chat's tools as the model calls them: by name, with JSON arguments; each call gives the answer's text. */
  fun AiAssistantTabEntity.tools(): (String, String) -> String {
    val tools = collectChatFunctions(pluginScope, this, null).associateBy { it.name }
    return { name, args -> runBlocking { (tools.getValue(name).eval(Json.parseToJsonElement(args).jsonObject).getOrThrow() as TasksChatFunctionResponseMessage).content } }
  }

  /** Runs git in [dir], as the user does. */
  fun git(dir: java.nio.file.Path, vararg args: String) = ProcessBuilder(listOf("git", "-C", "$dir") + args).start().waitFor()

  /** Draws the chat as its view does and clicks the button labelled [label] there, as the user does. */
  @OptIn(ExperimentalTestApi::class)
  fun AiAssistantTabEntity.click(label: String) = runComposeUiTest {
    setContent { CompositionLocalProvider(LocalPluginScope provides pluginScope) { ElnoviaContext().aiAssistantTool(this@click) } }
    waitUntil(timeoutMillis = 10_000) { onAllNodesWithText(label).fetchSemanticsNodes().isNotEmpty() }
    onNodeWithText(label).performClick()
    waitForIdle()
  }

  /** The model's answers in the chat, without its tool calls and their results. */
  fun AiAssistantTabEntity.answers(): List<ChatMessageEntity> = chat.messages().filterIsInstance<ChatMessageEntity>().filter { it.message is AiChatAssistantMessage }
}
