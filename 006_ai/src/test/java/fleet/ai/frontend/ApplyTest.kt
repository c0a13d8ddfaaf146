/*
 * Checks that code snippets in chat answers are written into workspace files, one at a time
 * through a snippet's Apply button and all at once through the apply-all action, and that a patch
 * merges into a file's existing text. Each test turns the applier setting on, builds a workspace,
 * opens a chat and sends a reply in the format that patch builds. It then applies the reply and
 * waits until an open editor on the target file holds exactly the expected text. The setting is
 * turned off again at the end of each test.
 */
package fleet.ai.frontend

import fleet.ai.frontend.AiTestHost.await
import elnovia.model.perform
import fleet.ai.frontend.AiTestHost.answers
import fleet.ai.frontend.AiTestHost.click
import fleet.ai.frontend.AiTestHost.context
import fleet.ai.frontend.AiTestHost.send
import fleet.ai.frontend.api.internal.AiAssistantTabEntity
import fleet.ai.frontend.api.internal.ChatMessageChunk
import fleet.ai.frontend.editor.applyAllAction
import fleet.ai.frontend.settings.AiFeature
import fleet.api.toFileAddress
import fleet.common.document.EditorEntity
import fleet.common.settings.Settings
import kotlin.test.Test
import kotlin.test.assertEquals

class ApplyTest {
  /**
   * Builds a message of two fenced blocks: a patch header naming the target path and the type
   * Patch, then a kotlin block holding the code; this is the form the chat reads as a snippet
   * bound to a file.
   */
  private fun patch(path: String, code: String) = "```patch\npath=$path\ntype=Patch\n```\n```kotlin\n$code\n```\n"

  /** Applies the snippet of the last answer to its file with its Apply button. */
  private fun AiAssistantTabEntity.applyLastSnippet(): ChatMessageChunk.CodeSnippet =
    answers().last().chunkedContent!!.filterIsInstance<ChatMessageChunk.CodeSnippet>().single()
      .also { click("Apply to ${it.fileAddress!!.name}") }

  /**
   * Polls until some editor is open on the file with exactly this text; the expected texts end
   * with the newline the files started with, though the sent snippets have none.
   */
  private fun awaitText(file: java.nio.file.Path, text: String) =
    await { EditorEntity.all().firstOrNull { it.file == file.toFileAddress() && it.document.text.toString() == text } }

  @Test
  fun `a snippet applies to its file, and apply all applies each snippet of a message`() {
    AiTestHost.licensed()
    Settings.set(AiFeature.Chat.applier.settingsKey, true)
    val dir = AiTestHost.workspace("src/A.kt" to "fun a() {\n  println(\"old a\")\n}\n", "src/B.kt" to "fun b() = 1\n")
    val (a, b) = listOf(dir.resolve("src/A.kt"), dir.resolve("src/B.kt"))
    val tab = AiTestHost.openChat()

    tab.send(patch("$a", "fun a() {\n  println(\"new a\")\n}"))
    // The snippet is bound to the path named in its patch header.
    assertEquals(a.toFileAddress(), tab.applyLastSnippet().fileAddress)
    awaitText(a, "fun a() {\n  println(\"new a\")\n}\n")

    tab.send(patch("$a", "fun a() {\n  println(\"a again\")\n}") + patch("$b", "fun b() = 2"))
    // One message carries two snippets for two files, so apply all on the last answer must write
    // both, A for the second time over its first edit.
    tab.context().perform(applyAllAction(AiTestHost.pluginScope, tab.answers().last()))
    awaitText(a, "fun a() {\n  println(\"a again\")\n}\n")
    awaitText(b, "fun b() = 2\n")
    Settings.set(AiFeature.Chat.applier.settingsKey, false)
  }

  @Test
  fun `the merge keeps omitted code, edits a changed line, drops the minus lines and adds the plus lines`() {
    AiTestHost.licensed()
    Settings.set(AiFeature.Chat.applier.settingsKey, true)
    val dir = AiTestHost.workspace("A.kt" to "fun before() = 0\n\nfun main() {\n  val x = 1\n  println(\"drop\")\n  println(\"keep\")\n}\n\nfun after() = 2\n")
    val a = dir.resolve("A.kt")
    val tab = AiTestHost.openChat()
    tab.send(patch("$a", "fun main() {\n  val x = 10\n-  println(\"drop\")\n  println(\"keep\")\n+  println(\"added\")\n}\n..."))
    tab.applyLastSnippet()
    awaitText(a, "fun before() = 0\n\nfun main() {\n  val x = 10\n  println(\"keep\")\n  println(\"added\")\n}\n\nfun after() = 2\n")
    Settings.set(AiFeature.Chat.applier.settingsKey, false)
  }
}
