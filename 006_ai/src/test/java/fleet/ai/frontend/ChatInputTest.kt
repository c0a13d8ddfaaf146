/*
 * Exercises the chat input from search to send: the @ mention search over file names and over file
 * lines, attaching a snippet through the tab's command channel, turning a typed mention into an
 * inlay, and sending. The sent message's raw content must hold a Markdown link where the mention
 * was typed, plus the mentioned file's text and the attached snippet's text. The send must also
 * empty the list of attached snippets.
 */
package fleet.ai.frontend

import fleet.ai.frontend.AiTestHost.await
import androidx.compose.runtime.mutableStateOf
import elnovia.StateCell
import elnovia.ui.components.createTextInputData
import fleet.ai.common.AiChatSnippetAttach
import fleet.ai.frontend.AiTestHost.send
import fleet.ai.frontend.api.AiChatCommand
import fleet.ai.frontend.api.internal.attachedSnippets
import fleet.ai.frontend.api.internal.messages
import fleet.ai.frontend.attachments.AiAttachmentFts
import fleet.ai.frontend.attachments.findFilesAttachments
import fleet.ai.frontend.attachments.findFtsAttachments
import fleet.ai.frontend.attachments.insertInlays
import fleet.api.toFileAddress
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class ChatInputTest {
  @Test
  fun `mentions find files and lines, and the message carries the mentioned file and the attached snippet`() {
    AiTestHost.licensed()
    val dir = AiTestHost.workspace("src/Calc.kt" to "fun add(a: Int, b: Int) = a + b\n", "src/Other.kt" to "val other = 1\n")
    // Searches file names for Calc with at most 4 results; only Calc.kt matches, and the result is
    // checked by its popup text.
    val files = runBlocking { findFilesAttachments("Calc", 4) }
    assertEquals(listOf("Calc.kt"), files.map { it.popupText })
    // Full-text search finds the one line holding a + b.
    val lines = runBlocking { findFtsAttachments("a + b", 4) }
    assertEquals(1, lines.size)
    assertTrue(lines.single() is AiAttachmentFts)

    val tab = AiTestHost.openChat()
    val attach = AiChatSnippetAttach(false, 1, "Other.kt", dir.resolve("src/Other.kt").toFileAddress(), "val other = 1")
    runBlocking { tab.sendChannel.send(AiChatCommand.AttachSnippets(listOf(attach))) }
    // The command goes through a channel, so the test waits until the snippet shows up as the
    // chat's single attachment.
    await { tab.chat.attachedSnippets().singleOrNull() }
    val input = StateCell(mutableStateOf(createTextInputData("explain @Calc please")))
    // The popup's confirm gives the span from the '@' to the end of what was typed after it, that end included.
    insertInlays(input, 8L..8L + "Calc".length to files.single())
    tab.send(input)
    val sent = tab.chat.messages().first().rawContent()
    // (?m) lets ^ match at the start of any line of the raw content; the link target is accepted
    // as any text without a closing parenthesis.
    assertTrue(Regex("(?m)^explain \\[Calc\\.kt]\\([^)]+\\) +please").containsMatchIn(sent), "the link stands where @Calc was typed, and nothing of it is left: $sent")
    assertTrue("fun add(a: Int, b: Int) = a + b" in sent, "the mentioned file's content goes with the message: $sent")
    assertTrue("val other = 1" in sent, "the attached snippet goes with the message: $sent")
    assertTrue(tab.chat.attachedSnippets().isEmpty(), "sent snippets are no longer attached")
  }
}
