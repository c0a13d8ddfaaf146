/*
 * Keeps the names the second licence-screen design calls and forwards most of them to composables
 * or builders under other names. It also defines a few screen pieces of its own: the logged-out
 * title, the sign-up link, the terms consent column and the trial row. The Agree and Cancel
 * buttons launch acceptConsent or declineConsent in the plugin scope, so the click handler returns
 * at once while the sign-in state changes later.
 */
package fleet.ai.frontend.auth

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import elnovia.ElnoviaContext
import elnovia.ui.events.HandlerScope
import elnovia.ui.text.AiLink
import fleet.ai.frontend.api.cloud.AiTrialRequestState
import fleet.authentication.JbaAuthenticationStatus
import fleet.authentication.JbaUser
import fleet.compose.theme.Theme
import fleet.compose.theme.ai.aiLargeButtonStyle
import fleet.compose.theme.ai.aiLargeSecondaryButtonStyle
import fleet.compose.theme.components.Button
import fleet.compose.theme.components.ThemedAnnotatedStringBuilder
import fleet.compose.theme.components.UiText
import fleet.compose.theme.keys.TextStyleKeys
import fleet.compose.theme.keys.ThemeKeys
import fleet.dock.connectors.region.Region
import fleet.frontend.ui.DesktopToolDockState
import fleet.kernel.plugins.PluginScope
import kotlinx.coroutines.launch

// The second design of the licence screens reaches the first's parts under these names.

@Composable
internal fun ElnoviaContext.AiScreenIconTitle(title: String) = AiScreenIconTitleContent(title)(this)

/**
 * Builds the content from the description and runs it with this context as receiver.
 */
@Composable
internal fun ElnoviaContext.AiScreenIconDescription(description: AnnotatedString) = AiScreenIconDescriptionContent(description)(this)

/**
 * Passes the authentication status to ChooseLicenseStartTrial and runs the resulting content with
 * this context.
 */
@Composable
internal fun ElnoviaContext.ChooseLicenseAuthenticatedContent(status: JbaAuthenticationStatus) = ChooseLicenseStartTrial(status)(this)

/**
 * Hands this context to ChooseLicenseButton.
 */
@Composable
internal fun ElnoviaContext.ChooseLicenseSecondContent() = ChooseLicenseButton(this)

/**
 * Returns the text builder from ChooseLicenseTextBuilder for the theme and icon tag.
 */
internal fun ChooseLicenseAnnotatedText(theme: Theme, aiIconTag: String) = ChooseLicenseTextBuilder(theme, aiIconTag)

/**
 * Returns row content that shows the card verification row for the user.
 */
internal fun CardVerificationSupportAction(user: JbaUser): @Composable RowScope.() -> Unit = { CardVerificationRow(user) }

/**
 * The receiver is not read. The named `builder` argument selects the function that takes the
 * column content under that name.
 */
@Composable
internal fun Any.AiMainContentColumn(content: @Composable ColumnScope.() -> Unit) = AiMainContentColumn(builder = content)

/**
 * Forwards to the package-level function of the same name through its fully qualified name.
 */
@Composable
internal fun ElnoviaContext.JbaLogInButton(isLoggingIn: Boolean) = fleet.ai.frontend.auth.JbaLogInButton(isLoggingIn)

/**
 * Forwards the text, the external flag and the click handler to the package-level aiLink.
 */
@Composable
internal fun ElnoviaContext.aiLink(text: String, external: Boolean, onClick: HandlerScope.() -> Unit) = fleet.ai.frontend.auth.aiLink(text, external, onClick)

/**
 * Forwards to the package-level checkLicenseLink in the column scope.
 */
@Composable
internal fun ColumnScope.checkLicenseLink() = fleet.ai.frontend.auth.checkLicenseLink()

/** The logged-out title: a welcome, then the assistant icon in the place of [aiIconTag]. */
internal fun ThemedAnnotatedStringBuilder.AssistantLoggedOutTitle(theme: Theme, aiIconTag: String) {
  // Both segments use the same header style. Only the second is tinted with the theme's AI text
  // colour.
  text("Log in to use", TextStyleKeys.header2SemiBold)
  text(" JetBrains AI", TextStyleKeys.header2SemiBold, textColor = theme[ThemeKeys.textAi])
  // Adds a placeholder for inline content keyed by `aiIconTag`; the icon appears only if the
  // renderer supplies content under that same tag.
  builder.appendInlineContent(aiIconTag)
}

/** The link for those who have no account yet. */
@Composable
internal fun ElnoviaContext.AssistantLoggedOutButton(theme: Theme) {
  AiLink("Create an account") {
    // Opens the account sign-up page through the tool dock of the state built from this context's
    // scope.
    DesktopToolDockState(scope).toolDock.openUrl("https://www.jetbrains.com/licensing-signup/")
  }
}

/** Agree and Cancel for the AI terms; while the consent is [waiting], a hint and the licence link. */
@Composable
internal fun ColumnScope.TermsOfServiceAuthColumn(waiting: Boolean, pluginScope: PluginScope) {
  Button(text = "Agree", styleSet = aiLargeButtonStyle()) {
    // acceptConsent does nothing when no account is authenticated. Otherwise it marks the user's
    // consent Accepted and creates a gateway token if there is none.
    pluginScope.launch { bulkOperation { acceptConsent() } }
  }
  Spacer(Modifier.height(12.dp))
  Button(text = "Cancel", styleSet = aiLargeSecondaryButtonStyle()) {
    // declineConsent first marks every stored consent Declined and then logs out, which deletes
    // those same entries.
    pluginScope.launch { bulkOperation { declineConsent() } }
  }
  // While consent is still waiting, a hint and the licence-check link are shown below the buttons.
  if (waiting) {
    Spacer(Modifier.height(32.dp))
    UiText("Something went wrong, if your license has expired, check the license status")
    Spacer(Modifier.height(8.dp))
    checkLicenseLink()
  }
}

/** The row that starts the trial the agreement is for. */
internal fun TrialAgreementRowContent(state: AiTrialRequestState.UnsignedAgreement, region: Region): @Composable RowScope.() -> Unit =
  { StartTrialButton(state.user, region) }
