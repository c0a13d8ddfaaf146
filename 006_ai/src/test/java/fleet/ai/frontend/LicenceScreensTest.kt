/*
 * Checks which screen the assistant tool shows for each sign-in and licence state, and that
 * nothing is sent without a licence. status resets to unlicensed, optionally signs in, and sets
 * the given licences for the signed-in user. shows renders a fresh chat tab and looks for a piece
 * of text. The states are set up in turn within one test, each call replacing the last one's
 * state.
 */
package fleet.ai.frontend

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.runComposeUiTest
import elnovia.ElnoviaContext
import androidx.compose.runtime.mutableStateOf
import elnovia.StateCell
import elnovia.ui.components.createTextInputData
import elnovia.ui.events.HandlerScope
import fleet.ai.frontend.AiTestHost.context
import fleet.ai.frontend.actions.sendMessageToChat
import fleet.ai.frontend.api.internal.messages
import fleet.ai.frontend.auth.login
import fleet.ai.frontend.view.aiAssistantTool
import fleet.authentication.JbaAuthenticationStatus
import fleet.authentication.jbaAuthenticationStatus
import fleet.common.license.FleetLicense
import fleet.common.license.FleetLicenseKind
import fleet.common.license.setLicensesForTest
import fleet.frontend.LocalPluginScope
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class LicenceScreensTest {
  /** Signs in (unless [signedIn] is false) with [licences], without accepting the AI terms. */
  private fun status(signedIn: Boolean, vararg licences: FleetLicense) {
    // Starts from unlicensed each time; with signedIn false nothing more is done, so the user
    // stays signed out.
    AiTestHost.unlicensed()
    if (!signedIn) return
    runBlocking { login() }
    // The cast needs the login to have succeeded; an empty licence list means signed in with no
    // licence.
    setLicensesForTest((jbaAuthenticationStatus() as JbaAuthenticationStatus.Authenticated).user, licences.toList())
  }

  private fun shows(text: String) = runComposeUiTest {
    val tab = AiTestHost.openChat()
    setContent { CompositionLocalProvider(LocalPluginScope provides AiTestHost.pluginScope) { ElnoviaContext().aiAssistantTool(tab) } }
    onNodeWithText(text, substring = true).assertExists()
  }

  @Test
  fun `each licence status shows its screen`() {
    status(signedIn = false)
    shows("Log In to JetBrains Account")
    status(signedIn = true)
    shows("Choose your license")
    // An expired licence of the right kind still leads to the licence-required screen.
    status(signedIn = true, FleetLicense(FleetLicenseKind.JetBrainsAiPro, expired = true))
    shows("License Required")
    status(signedIn = true, FleetLicense(FleetLicenseKind.JetBrainsAiPro))
    // A valid licence stops at the terms screen; only licensed reaches the chat's prompt.
    shows("Accept terms of use")
    AiTestHost.licensed()
    shows("Ask about your code and workspace")
  }

  @Test
  fun `nothing is sent without a licence`() {
    status(signedIn = true)
    val tab = AiTestHost.openChat()
    val input = StateCell(mutableStateOf(createTextInputData("hello")))
    HandlerScope(tab.context()).sendMessageToChat(AiTestHost.pluginScope, input, tab)
    // Waits a fixed half second, then checks that no message was created.
    Thread.sleep(500)
    assertEquals(0, tab.chat.messages().size)
    // A refused send leaves the typed text in the input.
    assertEquals("hello", input.value.content, "the input keeps its text")
  }
}
