/*
 * Tests rules the chat keeps around the model: how errors map to the title and description shown
 * to the user, the cap on tool calls per answer, the refusal of an over-long request, and a thread
 * started from a subject block. Each test that talks to the chat first makes the host licensed and
 * then opens a fresh chat tab.
 */
package fleet.ai.frontend

import ai.grazie.model.cloud.exceptions.HTTPStatusException
import fleet.ai.common.ChatMessageMeta
import fleet.ai.frontend.AiTestHost.answers
import fleet.ai.frontend.AiTestHost.send
import fleet.ai.frontend.api.internal.AiChatFunctionCallMessage
import fleet.ai.frontend.api.internal.ChatMessageEntity
import fleet.ai.frontend.api.internal.createChatErrorMessage
import fleet.ai.frontend.api.internal.messages
import fleet.ai.frontend.settings.AiFeature
import fleet.common.settings.Settings
import java.net.ConnectException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class ChatRulesTest {
  @Test
  fun `HTTP errors become the messages the user sees`() {
    // Reduces an error message to its title and description, so each case compares in one
    // assertion.
    fun shown(error: Throwable) = createChatErrorMessage(error).let { it.title to it.description }
    assertEquals(HTTPExceptionMessages.TooManyRequests.title to "Please try again later", shown(HTTPStatusException.TooManyRequests("429")))
    assertEquals("Failed to log in to JetBrains AI." to "Try to log in again", shown(HTTPStatusException.AccessProhibited("403")))
    // For other status codes the description joins the server's text with the code in parentheses
    // and asks for a report.
    assertEquals("Internal error." to "Gateway down (502). Please report an issue", shown(HTTPStatusException.Other(502, "502", "Gateway down")))
    assertEquals("Server is unavailable." to "Please check your network settings and try again.", shown(ConnectException("refused")))
    // An error that is neither an HTTP status nor a connection failure gives no message; the call
    // fails with IllegalStateException.
    assertFailsWith<IllegalStateException> { createChatErrorMessage(IllegalStateException("a bug")) }
  }

  @Test
  fun `the model may call tools up to the limit, then answers without them`() {
    AiTestHost.licensed()
    val dir = AiTestHost.workspace("limit/a.txt" to "a")
    val tab = AiTestHost.openChat()
    // The chat's prompt allows 10 calls.
    tab.send((1..11).joinToString("\n") { "call list-directory {\"path\": \"${dir.resolve("limit")}\"}" })
    val calls = tab.chat.messages().count { (it as ChatMessageEntity).message is AiChatFunctionCallMessage }
    assertEquals(10, calls)
    // Once the calls are used up, the answer must still carry visible text.
    assertTrue(tab.answers().last().visibleContent().isNotBlank())
  }

  @Test
  fun `a request over the model's token limit is refused with an error`() {
    AiTestHost.licensed()
    val tab = AiTestHost.openChat()
    // 130,000 repetitions of a word make a request over the model's token limit, so it is refused.
    tab.send("word ".repeat(130_000))
    // Exactly one message carries meta, and it must be an Error.
    val meta = tab.chat.messages().mapNotNull { (it as ChatMessageEntity).meta }.single() as ChatMessageMeta.Error
    assertTrue(meta.description.startsWith("Too many tokens requested"), meta.description)
  }

  @Test
  fun `with threads on, a new subject starts a thread that becomes the chat's current one`() {
    AiTestHost.licensed()
    Settings.set(AiFeature.Chat.threads.settingsKey, true)
    try {
      val tab = AiTestHost.openChat()
      // The fenced block with name, summary and searchTags lines marks a new subject; its name
      // becomes the thread's name.
      tab.send("How do I build?\n```\nname=Building\nsummary=How the project builds\nsearchTags=build|gradle\n```")
      // The test waits a fixed half second before reading the thread rather than polling for it.
      Thread.sleep(500)
      assertEquals("Building", tab.chat.currentThread?.name)
      assertEquals(tab.chat.currentThread, tab.chat.messages().first().thread)
    } finally {
      Settings.set(AiFeature.Chat.threads.settingsKey, false)
    }
  }
}
