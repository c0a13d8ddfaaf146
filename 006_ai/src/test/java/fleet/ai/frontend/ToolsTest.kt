/*
 * Calls each AI chat tool directly through the host's tool caller and checks that its text answer
 * holds an expected fragment. The first test builds a workspace with a Kotlin source file, a
 * README and a file name with a space. It makes the workspace a git repository with one empty
 * commit, and switches three feature settings on only while the chat is opened and its tools are
 * taken. It checks the file, symbol, search, git, terminal, action, project and settings tools
 * first. Then it opens Main.kt in an editor for the tools that read the current file, the visible
 * code and the local changes. The second test drives the question-user call through the chat input
 * and picks an answer.
 */
package fleet.ai.frontend

import androidx.compose.runtime.mutableStateOf
import elnovia.StateCell
import elnovia.ui.components.createTextInputData
import elnovia.ui.events.HandlerScope
import fleet.ai.frontend.AiTestHost.answers
import fleet.ai.frontend.AiTestHost.await
import fleet.ai.frontend.AiTestHost.awaitAnswer
import fleet.ai.frontend.AiTestHost.context
import fleet.ai.frontend.AiTestHost.git
import fleet.ai.frontend.AiTestHost.tools
import fleet.ai.frontend.actions.sendMessageToChat
import fleet.ai.frontend.api.internal.ChatMessageChunk
import fleet.ai.frontend.settings.AiFeature
import fleet.api.toFileAddress
import fleet.common.ai.AiFeatureCommon
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.common.settings.Settings
import fleet.frontend.navigation.navigate
import fleet.git.frontend.repositories
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class ToolsTest {
  @Test
  fun `each tool answers the call the model makes`() {
    AiTestHost.licensed()
    val dir = AiTestHost.workspace("app/src/Main.kt" to "class Greeter {\n  fun greet() = \"hi\"\n}\n", "app/README.md" to "# App\nSays hi.", "app/my notes.txt" to "milk")
    val app = dir.resolve("app")
    // The commit is empty, so the repository has a HEAD while every file stays untracked; that is
    // why git status later lists "?? app/".
    git(dir, "init", "-q"); git(dir, "-c", "user.name=T", "-c", "user.email=t@t", "commit", "-q", "--allow-empty", "-m", "start")
    // These settings are on only while the chat is opened and its tools are taken; the calls below
    // run with them off again.
    val toggles = listOf(AiFeature.Chat.actionButtonsInChat.settingsKey, AiFeature.Chat.terminal.settingsKey, AiFeatureCommon.Project.template.settingsKey)
    toggles.forEach { Settings.set(it, true) }
    val tab = AiTestHost.openChat()
    val call = tab.tools()
    toggles.forEach { Settings.set(it, false) }
    // Fails with the tool's whole answer in the message, so a wrong answer shows what the tool
    // gave.
    fun assertHolds(part: String, name: String, args: String) = call(name, args).let { assertTrue(part in it, "$name gave: $it") }

    assertHolds("Says hi.", "get-context", """{"motivation":"what the app does","type":"Readme"}""")
    assertHolds("fun greet()", "read-file-content", """{"path":"$app/src/Main.kt"}""")
    // The path with a space is passed as is inside the JSON argument.
    assertHolds("milk", "read-file-content", """{"path":"$app/my notes.txt"}""")
    // get-file is given only a bare file name, not a path.
    assertHolds("fun greet()", "get-file", """{"filename":"Main.kt"}""")
    assertHolds("class Greeter", "get-symbol-by-name", """{"haveCode":false,"name":"Greeter","type":"CLASS"}""")
    assertHolds("Relevant files", "semantic-search", """{"queries":"main|greeter","motivation":"the greeting"}""")
    assertHolds("$app/src", "get-directories", """{"directoryPath":"$app/src"}""")
    assertHolds("Empty Chat", "print_context", """{}""")
    assertHolds("?? app/", "run-git-command", """{"motivation":"m","command":"git status --short","gitWorktreePath":"$dir"}""")
    assertHolds("hello-from-bash", "run-terminal-command", """{"command":"echo hello-from-bash","motivation":"m"}""")
    // invoke_action must fail here, before ai-create-action below creates an action under the same
    // id; swapping the two lines changes both results.
    assertHolds("FAILURE", "invoke_action", """{"actionId":"ai/open-file-by-search-query"}""")
    assertHolds("IS CREATED", "ai-create-action", """{"id":"ai/open-file-by-search-query","file_search_query":"Main"}""")
    assertHolds("started project creation", "create-project", """{"motivation":"m","projectDescription":"a hello world app"}""")
    // change_setting takes the setting id and the new value as a string.
    assertHolds("SUCCESS", "change_setting", """{"settingId":"ai.chat.feedback.link","newValue":"false"}""")
    assertEquals(false, Settings.get(AiFeature.Chat.showFeedbackLink.settingsKey))
    // Restores the feedback link that change_setting turned off, so the value does not leak into
    // later tests.
    Settings.set(AiFeature.Chat.showFeedbackLink.settingsKey, true)
    // The tool throws instead of answering, and runCatching turns that into the failure the
    // assertion expects.
    assertTrue(runCatching { call("ask-documentation-v2", """{"question":"How to run tests?"}""") }.isFailure, "there are no documents to search here")

    // Opening the file in an editor gives the current-code, current-file, visible-code and
    // recent-files context types something to read.
    runBlocking { navigate(app.resolve("src/Main.kt").toFileAddress()) }
    assertHolds("class Greeter", "get-current-code", """{}""")
    assertHolds("class Greeter", "get-context", """{"motivation":"m","type":"CurrentFile"}""")
    assertHolds("selected lines", "get-context", """{"motivation":"m","type":"VisibleCode"}""")
    assertHolds("declarations only", "get-context", """{"motivation":"m","type":"RecentFiles"}""")
    SharedWorkspaceRootEntity.all().single().repositories // the host's git plug-in finds the workspace's repository
    // Staging makes the file tracked before the append, so the local-changes context reports the
    // appended line as "+// changed".
    git(dir, "add", "app/src/Main.kt")
    app.resolve("src/Main.kt").toFile().appendText("// changed\n")
    assertHolds("+// changed", "get-context", """{"motivation":"m","type":"LocalChanges"}""")
  }

  /**
   * The chat must hold the answer request before the second message is sent, so the test can check
   * that a message typed meanwhile is not sent.
   */
  @Test
  fun `the model asks the user a question and gets the answer picked`() {
    AiTestHost.licensed()
    val tab = AiTestHost.openChat()
    // The message asks for a question-user call; its answers are one string split on "|", and
    // confirmationQuestion is off.
    val call = """call question-user {"question":"Which build tool?","answers":"Gradle|Maven","confirmationQuestion":false}"""
    HandlerScope(tab.context()).sendMessageToChat(AiTestHost.pluginScope, StateCell(mutableStateOf(createTextInputData(call))), tab)
    // customSend is set while the chat waits for the user's pick, and the test keeps its handler
    // to answer with later.
    val answer = await { tab.customSend }
    val typed = StateCell(mutableStateOf(createTextInputData("meanwhile")))
    HandlerScope(tab.context()).sendMessageToChat(AiTestHost.pluginScope, typed, tab)
    assertEquals("meanwhile", typed.value.content, "what is typed while the chat waits for its answer stays in the input")
    // Exactly one Question chunk must exist in the answers, holding the "|"-separated answers as a
    // list.
    val question = tab.answers().flatMap { it.chunkedContent.orEmpty() }.filterIsInstance<ChatMessageChunk.Function.Question>().single()
    assertEquals(listOf("Gradle", "Maven"), question.answers)
    // Sends the pick the way the user's choice would, through the handler taken above.
    runBlocking { answer.onSend("Maven") }
    // The handler is cleared once answered, which marks that the chat has moved on.
    tab.awaitAnswer { tab.customSend == null }
    assertTrue("Maven" in tab.answers().last().visibleContent(), tab.answers().last().visibleContent())
  }
}
