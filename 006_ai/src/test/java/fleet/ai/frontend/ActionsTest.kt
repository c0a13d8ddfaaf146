/*
 * Drives the AI plug-in's actions end to end through AiTestHost. Each test signs in, opens a fresh
 * workspace that replaces the one before, and opens a chat. It then clicks view buttons or
 * performs actions by id with the chat's context, and polls until the result shows in the
 * database, the clipboard or the file system.
 */
package fleet.ai.frontend

import fleet.ai.frontend.AiTestHost.await
import elnovia.model.ActionContext
import elnovia.model.Actions
import elnovia.model.perform
import elnovia.windowManagement.extensions.windowManager
import fleet.ai.frontend.AiTestHost.answers
import fleet.ai.frontend.AiTestHost.click
import fleet.ai.frontend.AiTestHost.context
import fleet.ai.frontend.AiTestHost.send
import fleet.ai.frontend.actions.AiDataKeys
import fleet.ai.frontend.actions.OpenFileFromSnippetAction
import fleet.ai.frontend.api.internal.AiAssistantTabEntity
import fleet.ai.frontend.api.internal.AiChatSnippetEntity
import fleet.ai.frontend.api.internal.ChatMessageChunk
import fleet.ai.frontend.api.internal.ChatMessageEntity
import fleet.api.toFileAddress
import fleet.common.document.EditorEntity
import fleet.common.run.impl.DocumentBasedRunConfigGroupEntity
import fleet.kernel.byUidOrNull
import fleet.kernel.changeBlocking
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class ActionsTest {
  /**
   * Polls for the last listed editor whose text equals text exactly and which has a file. await
   * fails after 20 s if none appears.
   */
  private fun awaitEditorOf(text: String): EditorEntity = await { EditorEntity.all().lastOrNull { it.document.text.toString() == text && it.file != null } }

  /**
   * The !! fails the test when the id has no registered action. A false result from perform fails
   * it with the id in the message.
   */
  private fun run(id: elnovia.model.ActionId, context: ActionContext) = assertTrue(context.perform(Actions[id]!!), "$id did not run")

  @Test
  fun `snippet buttons copy the snippet, make a file of it and open its file`() {
    AiTestHost.licensed()
    val dir = AiTestHost.workspace("src/Util.kt" to "fun util() = 0\n")
    val tab = AiTestHost.openChat()
    tab.send("```kotlin\nfun one() = 1\n```")
    // single() requires the last answer to hold exactly one CodeSnippet chunk.
    val chunk = tab.answers().last().chunkedContent!!.filterIsInstance<ChatMessageChunk.CodeSnippet>().single()
    val snippet = chunk.chatSnippetEntityUID.byUidOrNull() as AiChatSnippetEntity
    // This context is used only by the direct OpenFileFromSnippetAction call below; the two clicks
    // go through the drawn view.
    val context = tab.context().put(AiDataKeys.snippetEntity, snippet)

    tab.click("Copy Snippet")
    // The clipboard fills asynchronously, so the test waits for it to be non-null before
    // comparing.
    await { windowManager().clipboard }
    assertEquals("fun one() = 1", windowManager().clipboard!!.trim())

    tab.click("Create File from Snippet")
    assertTrue(awaitEditorOf(snippet.document.text.toString()).file!!.path.name.startsWith("scratch"))

    val util = dir.resolve("src/Util.kt").toFileAddress()
    // An existing workspace file, not the snippet, is opened here, so the editor must show
    // Util.kt's own text and address.
    assertTrue(context.perform(OpenFileFromSnippetAction(AiTestHost.pluginScope, util)))
    assertEquals(util, awaitEditorOf("fun util() = 0\n").file)
  }

  @Test
  fun `recent chats, open file by search query and run configuration by name`() {
    AiTestHost.licensed()
    val dir = AiTestHost.workspace("src/Greeter.kt" to "class Greeter\n", ".fleet/run.json" to """{"configurations":[{"name":"touch","program":"touch","args":["done.txt"]}]}""")
    val first = AiTestHost.openChat().also { it.send("first") }
    val second = AiTestHost.openChat().also { it.send("second") }
    // The tab count is taken before the action; recentChats must add a tab, and the newest tab
    // must show the first chat.
    val tabs = AiAssistantTabEntity.all().size
    run(AiActionIds.recentChats, second.context())
    await { true.takeIf { AiAssistantTabEntity.all().size > tabs } }
    assertEquals(first.chat, AiAssistantTabEntity.all().last().chat)

    run(AiActionIds.openFileBySearchQuery, second.context().put(AiDataKeys.fileSearchQuery, "Greeter"))
    assertEquals(dir.resolve("src/Greeter.kt").toFileAddress(), awaitEditorOf("class Greeter\n").file)

    // The run.json file is registered as a run-config group, so runByConfigName can find touch;
    // done.txt then proves the program ran in the workspace.
    changeBlocking { new(DocumentBasedRunConfigGroupEntity) { it[DocumentBasedRunConfigGroupEntity.fileAttr] = dir.resolve(".fleet/run.json").toFileAddress() } }
    run(AiActionIds.runByConfigName, second.context().put(AiDataKeys.runConfigName, "touch"))
    await { true.takeIf { Files.exists(dir.resolve("done.txt")) } }
  }
}
