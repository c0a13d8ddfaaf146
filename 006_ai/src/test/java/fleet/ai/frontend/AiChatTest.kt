/*
 * Checks the AI plug-in as a whole: which contributions it registers, how an answer is split into
 * chunks, and that a tool call runs with its call and result hidden from the view. signIn gives
 * every test a licence first.
 */
package fleet.ai.frontend

import fleet.ai.frontend.AiTestHost.answers
import fleet.ai.frontend.AiTestHost.send
import fleet.ai.frontend.api.internal.ChatMessageChunk
import fleet.ai.frontend.api.internal.messages
import fleet.ai.frontend.api.internal.upsertNewValues
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class AiChatTest {
  /**
   * This runs before each test, so each one starts signed in with the default AI licence and
   * accepted terms.
   */
  @BeforeTest
  fun signIn() = AiTestHost.licensed()

  @Test
  fun `the plug-in registers the chat view, its actions, workers and entity types`() {
    // Each label is cut at its first " (", so "action: ai/chat-command (x)" becomes "action:
    // ai/chat-command".
    val registered = AiTestHost.plugin.scope.contributions.map { "${it.kind}: ${it.name}".substringBefore(" (") }
    val expected = listOf(
      "view type: aiChat", "entity type: WorkspaceInfoEntity", "action: ai/recent-chats", "action: ai/chat-command",
      "action: ai/generate-code", "action: ai/generate-documentation", "action: ai/apply-to-file", "action: ai/open-file-by-search-query",
      "action: ai/run-by-config-name", "action: ai/run-shell-script-in-terminal", "worker: collectWorkspaceInfo", "worker: tba auth token updater",
      "terminal overlay renderer: class fleet.ai.frontend.terminal.AIInputOverlayEntity",
    )
    // Only missing contributions fail the test. Extra ones are ignored, and the message lists the
    // absent labels.
    assertEquals(emptyList(), expected - registered.toSet())
  }

  @Test
  fun `the model's answer streams into text and code snippet chunks`() {
    val tab = AiTestHost.openChat()
    tab.send("Here it is:\n```kotlin\nfun one() = 1\n```\nDone.")
    val chunks = tab.answers().last().chunkedContent.orEmpty()
    // The fenced block splits the answer into text, code and text, and the fences belong to no
    // chunk's content.
    assertEquals(3, chunks.size)
    assertEquals("Here it is:", (chunks[0] as ChatMessageChunk.Text).content.trim())
    assertEquals("fun one() = 1", (chunks[1] as ChatMessageChunk.CodeSnippet).content().trim())
    assertEquals("Done.", (chunks[2] as ChatMessageChunk.Text).content.trim())
    // A message rebuilt into fewer chunks than it had keeps its function chunks and the new ones alone.
    assertEquals(listOf("F", "x"), upsertNewValues(listOf("F", "a", "b"), listOf("x")) { it != "F" })
  }

  @Test
  fun `a tool the model calls runs, and its result goes back to the model`() {
    val dir = AiTestHost.workspace("tools/src/Main.kt" to "fun main() {}", "tools/README.md" to "# tools")
    val tab = AiTestHost.openChat()
    // The message names the list-directory tool with JSON arguments. In the answer, d marks a
    // directory and f marks a file.
    tab.send("call list-directory {\"path\": \"${dir.resolve("tools")}\"}")
    val answer = tab.answers().last().visibleContent()
    assertTrue("d src" in answer && "f README.md" in answer, answer)
    // The view shows the question and one answer; the call and its result are kept for the model alone.
    assertEquals(listOf(true, false), tab.chat.messages().filterNot { it.hidden }.map { it.isUserMsg })
  }
}
