/*
 * Tests commands sent to a chat tab: opening new chat and project tabs, Regenerate, Stop, the
 * internal commands that need an internal licence, and the docs command typed as an inlay. texts
 * reads each message's visible content in order, so results are checked as the user sees them.
 * command returns false when a command is not available, and the tests assert that for commands
 * that are turned off or not licensed.
 */
package fleet.ai.frontend

import fleet.ai.frontend.AiTestHost.answers
import fleet.ai.frontend.AiTestHost.command
import fleet.ai.frontend.AiTestHost.send
import fleet.ai.frontend.api.AiChatCommand
import fleet.ai.frontend.api.internal.AiAssistantTabEntity
import fleet.ai.frontend.api.internal.ChatMessageEntity
import fleet.ai.frontend.api.internal.messages
import androidx.compose.runtime.mutableStateOf
import elnovia.StateCell
import elnovia.ui.components.createTextInputData
import fleet.ai.frontend.attachments.AiAttachmentCommand
import fleet.ai.frontend.attachments.insertInlays
import fleet.common.ai.AiFeatureCommon
import fleet.common.license.FleetLicenseKind
import fleet.common.settings.Settings
import fleet.navigation.frontend.api.AiChatType
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue

class SlashCommandsTest {
  /**
   * Casts every message to ChatMessageEntity; a message of any other type fails the cast.
   */
  private fun texts(tab: AiAssistantTabEntity) = tab.chat.messages().map { (it as ChatMessageEntity).visibleContent() }

  @Test
  fun `chat commands start, regenerate and stop chats`() {
    AiTestHost.licensed()
    val tab = AiTestHost.openChat()
    // The tab's chat has no messages yet, so NewChatTab keeps it as an ordinary LLM chat.
    tab.command(AiChatCommand.NewChatTab)
    assertEquals(AiChatType.LLM, tab.chat.type, "an empty chat is reused")
    tab.send("first question")
    // Counts the tabs once the chat has a message, so the next NewChatTab must add exactly one.
    val tabs = AiAssistantTabEntity.all().size
    tab.command(AiChatCommand.NewChatTab)
    assertEquals(tabs + 1, AiAssistantTabEntity.all().size, "a chat with messages gets a new tab")

    val answer = tab.answers().single()
    tab.command(AiChatCommand.Regenerate)
    // The answer's visible text equals the question, so after Regenerate the chat still holds just
    // two messages with that text.
    assertEquals(listOf("first question", "first question"), texts(tab))
    assertNotEquals(answer, tab.answers().single())

    tab.command(AiChatCommand.Stop)
    // After Stop the tab is no longer waiting for an answer.
    assertFalse(tab.waitingForResponse())

    assertFalse(tab.command(AiChatCommand.AiProjectChatTab), "project generation is off by default")
    Settings.set(AiFeatureCommon.Project.template.settingsKey, true)
    tab.command(AiChatCommand.AiProjectChatTab)
    // The project chat opens as the last tab in the list.
    assertEquals(AiChatType.AiProject, AiAssistantTabEntity.all().last().chat.type)
    Settings.set(AiFeatureCommon.Project.template.settingsKey, false)
  }

  @Test
  fun `internal commands need an internal licence`() {
    AiTestHost.licensed()
    val tab = AiTestHost.openChat()
    tab.send("hello")
    // With a regular licence the internal command is refused.
    assertFalse(tab.command(AiChatCommand.ShowFeatureKeys))

    AiTestHost.licensed(FleetLicenseKind.Internal)
    tab.command(AiChatCommand.ShowFeatureKeys)
    assertTrue(texts(tab).last().startsWith("**Enabled:**"), texts(tab).last())
    val tabs = AiAssistantTabEntity.all().size
    tab.command(AiChatCommand.ShowChatRawContent)
    // ShowChatRawContent opens a new tab; drop skips the tabs that were there before, leaving the
    // single new one.
    val raw = texts(AiAssistantTabEntity.all().drop(tabs).single())
    // The raw text labels each message with its role in bold, so the sent hello appears under
    // **USER:**.
    assertTrue(raw.any { "**USER:**\nhello" in it }, raw.toString())
  }


  @Test
  fun `docs sends the question with the documentation tool's prompt`() {
    AiTestHost.licensed()
    val tab = AiTestHost.openChat()
    val input = StateCell(mutableStateOf(createTextInputData("/docs how do I run tests")))
    // /docs takes offsets 0 to 4 and the space is at 5, so the inclusive span 0..5 covers /docs
    // and the space after it.
    insertInlays(input, 0L..5L to AiAttachmentCommand(AiChatCommand.SearchDocs))
    tab.send(input)
    val sent = tab.chat.messages().first().rawContent()
    // The raw content sent must hold both the question and the prompt text of SearchDocs.
    assertTrue("how do I run tests" in sent && AiChatCommand.SearchDocs.promptText in sent, sent)
  }
}
