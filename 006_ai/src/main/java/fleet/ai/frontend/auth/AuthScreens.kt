/*
 * Renders the AI chat panel's signed-out and access-problem screens and the actions behind their
 * buttons. ChatLoggedOutState reads the cloud authentication status and routes each case to one
 * composable screen. Most error cases go through AccessErrorScreen and aiScreenIconWithContent,
 * which place an icon, heading, description and caller-supplied buttons inside AiScreen. Button
 * handlers launch login, logout, trial, consent or quota requests as coroutines, and the shown
 * screen changes only when a later status read yields a different case. Login is treated as
 * running while either the JBA status reports it or a cloud login progress entity exists.
 */
package fleet.ai.frontend.auth

import fleet.ai.frontend.api.cloud.requestAiTrialLicense
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.jetbrains.rhizomedb.entity

import fleet.ai.frontend.api.cloud.AiCloudAuthenticationStatus
import fleet.ai.frontend.api.cloud.AiTrialRequestState
import fleet.ai.frontend.api.cloud.AuthUserStateEntity
import fleet.ai.frontend.api.cloud.ConsentResult
import fleet.ai.frontend.api.cloud.GrazieCloudLoginProgressEntity
import fleet.ai.frontend.api.cloud.GrazieCloudQuotaStateEntity
import fleet.ai.frontend.api.cloud.GrazieCloudUserStateEntity
import fleet.ai.frontend.api.cloud.UrlTiedGrazieToken
import fleet.ai.frontend.api.cloud.isAiTrialRequestInProgress
import fleet.ai.frontend.api.cloud.obtainAiCloudAuthenticationStatus
import fleet.authentication.JbaAuthenticationStatus
import fleet.authentication.JbaUser
import fleet.authentication.jbaAuthenticationStatus
import fleet.common.license.TrialRejectionReason
import fleet.common.region.regionSettings
import fleet.compose.theme.ai.aiLargeButtonStyle
import fleet.compose.theme.ai.aiLargeSecondaryButtonStyle
import fleet.compose.theme.components.Button
import fleet.compose.theme.components.Icon
import fleet.compose.theme.components.UiHeading
import fleet.frontend.ui.DesktopToolDockState
import fleet.compose.theme.components.UiText
import fleet.compose.theme.components.buildThemedAnnotatedString
import fleet.compose.theme.keys.TextStyleKeys
import fleet.compose.theme.text.NoriaParagraphStyle
import fleet.dock.connectors.region.Region
import fleet.dock.connectors.region.Regions
import fleet.frontend.LocalPluginScope
import fleet.kernel.saga
import fleet.kernel.withEntities

import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.daysUntil
import kotlinx.datetime.plus
import kotlinx.datetime.toLocalDateTime

import elnovia.ElnoviaContext
import elnovia.ui.events.HandlerScope
import elnovia.ui.text.AiLink

/** Where the AI support team takes requests. */
internal const val AI_SUPPORT_URL = "https://fleet-support.jetbrains.com/hc/en-us/requests/new?ticket_form_id=6968654445330"

@Composable
fun ChatLoggedOutState() {
  // Several statuses share one screen: NoLicense and WaitingForToken both show the license
  // chooser, both Expired variants show the ended screen, and Banned, FailedToLogIn and
  // InternalError all show the login-failed screen. InternalError is matched by equality rather
  // than by type, and any status not listed, including unauthenticated ones, falls through to the
  // plain logged-out screen.
  when (val status = obtainAiCloudAuthenticationStatus()) {
    is AiCloudAuthenticationStatus.Authenticated.NoLicense -> chooseLicense()
    is AiCloudAuthenticationStatus.Authenticated.TrialRequested -> TrialRequested(status.state)
    is AiCloudAuthenticationStatus.Authenticated.Pro.Expired -> trialOrLicenseEnded()
    is AiCloudAuthenticationStatus.Authenticated.Pro.OutOfCredits -> ProVolumeExceeded(status.token)
    is AiCloudAuthenticationStatus.Authenticated.Trial.Expired -> trialOrLicenseEnded()
    is AiCloudAuthenticationStatus.Authenticated.Trial.OutOfCredits -> TrialVolumeExceeded()
    is AiCloudAuthenticationStatus.Authenticated.Trial.WaitingForConsent -> termsOfService()
    is AiCloudAuthenticationStatus.Authenticated.Enterprise.Prohibited -> enterpriseProhibited()
    is AiCloudAuthenticationStatus.Authenticated.WaitingForToken -> chooseLicense()
    is AiCloudAuthenticationStatus.AuthenticationError.Banned -> failedToLogIn()
    is AiCloudAuthenticationStatus.AuthenticationError.FailedToLogIn -> failedToLogIn()
    is AiCloudAuthenticationStatus.AuthenticationError.TerritoryLimitation -> territoryLimitation()
    is AiCloudAuthenticationStatus.AuthenticationError.TooManyRequests -> tooManyRequests()
    is AiCloudAuthenticationStatus.AuthenticationError.TrialNotAvailable -> trialNotAvailable()
    AiCloudAuthenticationStatus.InternalError -> failedToLogIn()
    else -> AssistantLoggedOutScreen()
  }
}

/**
 * As a ColumnScope extension it must be called inside a column; it adds its own 24dp top and
 * bottom gaps, so callers place it directly after their other content.
 */
@Composable
internal fun ColumnScope.featuresPromo() {
  Spacer(Modifier.height(24.dp))
  // Each feature row is a 16dp check icon, an 8dp gap and text fixed at 376dp wide, so every line
  // wraps at the same width whatever the parent's size.
  Row(verticalAlignment = Alignment.CenterVertically) {
    Icon(
      icon = AiIcons.check,
      iconSize = 16.dp
    )
    Spacer(Modifier.width(8.dp))
    UiText("Autocomplete code while you write & refactor code", modifier = Modifier.width(376.dp))
  }
  Spacer(Modifier.height(12.dp))
  Row(verticalAlignment = Alignment.CenterVertically) {
    Icon(
      icon = AiIcons.check,
      iconSize = 16.dp
    )
    Spacer(Modifier.width(8.dp))
    UiText("Analyze, write, test & optimize code with AI chat", modifier = Modifier.width(376.dp))
  }
  Spacer(Modifier.height(12.dp))
  Row(verticalAlignment = Alignment.CenterVertically) {
    Icon(
      icon = AiIcons.check,
      iconSize = 16.dp
    )
    Spacer(Modifier.width(8.dp))
    UiText("Generate commit messages and branch names", modifier = Modifier.width(376.dp))
  }
  Spacer(Modifier.height(12.dp))
  Row(verticalAlignment = Alignment.CenterVertically) {
    Icon(
      icon = AiIcons.check,
      iconSize = 16.dp
    )
    Spacer(Modifier.width(8.dp))
    UiText("Resolve VCS conflicts and suggest commit changes", modifier = Modifier.width(376.dp))
  }
  Spacer(Modifier.height(12.dp))
  // The link handler opens the pricing page through the tool dock built from the handler's own
  // scope, not through the plugin scope.
  AiLink("See all features and pricing") {
    DesktopToolDockState(scope).toolDock.openUrl("https://www.jetbrains.com/ai/pricing")
  }
  Spacer(Modifier.height(24.dp))
}

@Composable
private fun chooseLicense() {
  // The 304dp column keeps the login button and the account-creation link the same width as the
  // centred explanation text above them.
  AiScreen {
    Spacer(Modifier.height(24.dp))
    UiHeading("Choose your license")
    Spacer(Modifier.height(8.dp))
    UiText("JetBrains AI requires a license before accessing its multiple features, including AI Assistant", modifier = Modifier.width(304.dp), textAlign = TextAlign.Center)
    Spacer(Modifier.height(16.dp))
    Column(modifier = Modifier.width(304.dp)) {
      // The button is disabled and shows its loading label while either a JBA or a cloud login is
      // running, which stops a second login from starting.
      JbaLogInButton(isLoginInProgress())
      Spacer(Modifier.height(16.dp))
      UiText("Don't have an account?", modifier = Modifier.align(Alignment.CenterHorizontally))
      Spacer(Modifier.height(4.dp))
      AiLink("Create an account") {
        DesktopToolDockState(scope).toolDock.openUrl("https://www.jetbrains.com/licensing-signup/")
      }
    }
    featuresPromo()
  }
}

@Composable
private fun TrialRequested(state: AiTrialRequestState) {
  // Only three request states reach this screen: a rejection, a failed request, or a trial waiting
  // for the user to accept the agreement.
  when (state) {
    is AiTrialRequestState.Rejected -> TrialRejected(state)
    is AiTrialRequestState.Error -> TrialRequestError(state.user)
    is AiTrialRequestState.UnsignedAgreement -> TrialAgreement(state)
  }
}

@Composable
@ReadOnlyComposable
internal fun currentRegionId(): StateFlow<String> {
  // Reads the plugin's region settings through the composition local, so it can only be called
  // during composition; callers collect the flow themselves to recompose when the selected region
  // changes.
  return LocalPluginScope.current.coroutineContext.regionSettings.selectedRegionId
}

@Composable
private fun TrialAgreement(state: AiTrialRequestState.UnsignedAgreement) {
  AiScreen {
    AiMainContentColumn {
      Spacer(Modifier.height(24.dp))
      UiHeading("Start your AI Assistant trial", textAlign = TextAlign.Center)
      Spacer(Modifier.height(16.dp))
      val regionId = currentRegionId().collectAsState()
      // Keyed on the region id, so the id is parsed into a Region once per selection change, not
      // on every recomposition.
      val region = remember(regionId.value) { Regions.fromExternalId(regionId.value) }
      AiProAgreementNoticeText(region)
      Spacer(Modifier.height(16.dp))
      StartTrialButton(state.user, region)
      Spacer(Modifier.height(16.dp))
    }
  }
}

@Composable
internal fun AiProAgreementNoticeText(region: Region) {
  // The terms-of-service link depends on the region through the URL mapping, while the
  // acceptable-use link is the same for every region.
  val string = buildThemedAnnotatedString {
    text("By clicking Agree, you confirm that you have read and agree with the ")
    aiLink("JetBrains AI Terms of Service", link = LinkAnnotation.Url(AiUrls.TERMS_OF_SERVICE_URL_MAPPING(region)))
    text(" and the ")
    aiLink("JetBrains AI Acceptable Use Policy", link = LinkAnnotation.Url("https://www.jetbrains.com/legal/docs/terms/jetbrains-ai/acceptable-use/"))
  }
  // The multiline style and paragraph settings let the long notice wrap across several lines
  // instead of being cut to one.
  UiText(string, textStyle = TextStyleKeys.defaultMultiline, paragraphStyle = NoriaParagraphStyle.multiline)
}

@Composable
private fun TrialRejected(state: AiTrialRequestState.Rejected) {
  // A payment-proof rejection gets its own card-linking screen with a retry button; every other
  // reason shows the generic screen, which prints the reason's enum name.
  when (state.reason) {
    TrialRejectionReason.PaymentProofRequired -> CardVerificationRequired(state.user)
    else -> GenericTrialRejection(state.user, state.reason)
  }
}

@Composable
private fun GenericTrialRejection(user: JbaUser, reason: TrialRejectionReason) {
  AiScreen {
    AiMainContentColumn {
      UiHeading("Current account is not eligible\nfor a trial", textAlign = TextAlign.Center)
      Spacer(Modifier.height(8.dp))
      // Unlimited maxLines keeps the three-paragraph message from being truncated; trimIndent
      // removes the source indentation from the raw string.
      UiText("""
        The trial request for this JetBrains Account was rejected (${reason.name}).
        
        To start using Fleet AI, you'll need to acquire a license and activate Fleet with that license.
        
        You can use your current JetBrains Account to purchase a license. Otherwise, sign in to a different JetBrains Account.
      """.trimIndent(), maxLines = Int.MAX_VALUE)
      Spacer(Modifier.height(16.dp))
      JbaLogInButton(isLoginInProgress())
      Spacer(Modifier.height(16.dp))
      UiText("Don't have an account?", modifier = Modifier.align(Alignment.CenterHorizontally))
      Spacer(Modifier.height(4.dp))
      AiLink("Create an account") {
        DesktopToolDockState(scope).toolDock.openUrl("https://www.jetbrains.com/licensing-signup/")
      }
    }
  }
}

@Composable
private fun CardVerificationRequired(user: JbaUser) {
  AiScreen {
    AiMainContentColumn {
      Spacer(Modifier.height(24.dp))
      UiHeading("To start using AI Assistant,\nyou must verify your account.", textAlign = TextAlign.Center)
      Spacer(Modifier.height(16.dp))
      UiText(
        "Verify your JetBrains Account by linking a card to start your Pro free trial, unlocking a month of full access, " +
        "including JetBrains AI Assistant. There's no charge until the trial ends, but you must cancel beforehand" +
        " or be automatically subscribed to our month-to-month plan. This applies only to your first trial activation.",
        maxLines = Int.MAX_VALUE
      )
      Spacer(Modifier.height(24.dp))
      // The region is resolved here as well, because the verification button sends a fresh trial
      // request for the selected region.
      val regionId = currentRegionId().collectAsState()
      val region = remember(regionId.value) { Regions.fromExternalId(regionId.value) }
      VerifyCardButton(user, region)
    }
  }
}

@Composable
private fun TrialRequestError(user: JbaUser) {
  // The Back button logs out, which clears the failed request together with the current account
  // session.
  AccessErrorScreen("Trial request failed", "Trial request failed.") {
    // The plugin scope is captured while composing because composition locals cannot be read
    // inside the click lambda.
    val pluginScope = LocalPluginScope.current
    Button(text = "Back", styleSet = aiLargeSecondaryButtonStyle()) {
      pluginScope.launch {
        logout()
      }
    }
  }
}

@Composable
internal fun VerifyCardButton(user: JbaUser, region: Region) {
  // Linking a card needs no separate call: confirming simply re-sends the trial request with
  // different button labels.
  StartTrialButton(user, region, "I've Linked My Card", "Verifying Card…")
}

@Composable
internal fun StartTrialButton(
  user: JbaUser,
  region: Region,
  text: String = "Start Trial",
  loadingText: String = "Starting Trial…",
) {
  // While a trial request for this user is running, the button is disabled and shows the loading
  // label, so repeated clicks cannot queue duplicate requests.
  val requestInProgress = isAiTrialRequestInProgress(user)
  val pluginScope = LocalPluginScope.current
  Button(text = text, styleSet = aiLargeButtonStyle(), isEnabled = !requestInProgress, isLoading = requestInProgress, loadingText = loadingText) {
    // The request runs inside bulkOperation in the plugin scope captured during composition; the
    // button only launches it and does not wait for it.
    pluginScope.launch {
      bulkOperation { requestAiTrialLicense(user, region) }
    }
  }
}

@Composable
private fun termsOfService() {
  val regionId = currentRegionId().collectAsState()
  val region = remember(regionId.value) { Regions.fromExternalId(regionId.value) }
  // When the user's consent is still Waiting, an extra hint and a check-license link are shown
  // under the buttons; with no user state entity the hint stays hidden.
  val isStuck = AuthUserStateEntity.singleOrNull()?.consent == ConsentResult.Waiting
  AiScreen {
    AiMainContentColumn {
      Spacer(Modifier.height(24.dp))
      UiHeading(text = "Accept terms of use", textAlign = TextAlign.Center)
      Spacer(Modifier.height(16.dp))

      AiProAgreementNoticeText(region)
      Spacer(Modifier.height(16.dp))

      val pluginScope = LocalPluginScope.current
      // Agree and Cancel both hand the decision to bulkOperation in the plugin scope; the screen
      // changes only once the status no longer reports WaitingForConsent.
      Button(text = "Agree", styleSet = aiLargeButtonStyle()) {
        pluginScope.launch {
          bulkOperation { acceptConsent() }
        }
      }
      Spacer(Modifier.height(12.dp))
      Button(text = "Cancel", styleSet = aiLargeSecondaryButtonStyle()) {
        pluginScope.launch {
          bulkOperation { declineConsent() }
        }
      }
      if (isStuck) {
        Spacer(Modifier.height(32.dp))
        UiText("Something went wrong, if your license has expired, check the license status")
        Spacer(Modifier.height(8.dp))
        checkLicenseLink()
      }
    }
  }
}

@Composable
private fun AssistantLoggedOutScreen() {
  // Fallback screen for any status not matched above, offering JBA login, account creation and the
  // feature list.
  AiScreen {
    Spacer(Modifier.height(24.dp))
    JbaLogInButton(isLoginInProgress())
    Spacer(Modifier.height(24.dp))
    UiText("Don't have an account?")
    Spacer(Modifier.height(4.dp))
    AiLink("Create an account") {
      DesktopToolDockState(scope).toolDock.openUrl("https://www.jetbrains.com/licensing-signup/")
    }
    featuresPromo()
  }
}

@Composable
private fun trialOrLicenseEnded() {
  AccessErrorScreen("License Required", "You need a license to continue using AI Assistant") {
    val pluginScope = LocalPluginScope.current
    Button(text = "Log In", styleSet = aiLargeButtonStyle()) {
      pluginScope.launch {
        logout()
      }
    }
  }
}

@Composable
private fun territoryLimitation() {
  // Users blocked by region get a license re-check link and a secondary Log Out button that ends
  // the current session.
  AccessErrorScreen("AI Assistant Is Not Available", "AI Assistant is not available in your region due to export control regulations") {
    val pluginScope = LocalPluginScope.current
    checkLicenseLink()
    Spacer(Modifier.height(12.dp))
    Button(text = "Log Out", styleSet = aiLargeSecondaryButtonStyle()) {
      pluginScope.launch {
        logout()
      }
    }
  }
}

@Composable
private fun enterpriseProhibited() {
  // Same layout as the region block, except the check-license link comes first and the scope is
  // captured after it, which changes nothing at runtime.
  AccessErrorScreen("AI Assistant Is Not Available", "JetBrains AI is prohibited by your organization") {
    checkLicenseLink()
    val pluginScope = LocalPluginScope.current
    Spacer(Modifier.height(12.dp))
    Button(text = "Log Out", styleSet = aiLargeSecondaryButtonStyle()) {
      pluginScope.launch {
        logout()
      }
    }
  }
}

@Composable
private fun failedToLogIn() {
  AccessErrorScreen("Login Failed", "Try to log in again") {
    val pluginScope = LocalPluginScope.current
    // The login button stays visible but disabled while a login runs, so the user can see progress
    // next to the Cancel button.
    JbaLogInButton(isLoginInProgress())
    // Cancel appears while a JBA or cloud login is running, both of which it cancels.
    if (isLoginInProgress()) {
      Spacer(Modifier.height(12.dp))
      Button(text = "Cancel", styleSet = aiLargeSecondaryButtonStyle()) {
        pluginScope.launch {
          cancelLoginProcess()
        }
      }
    }
  }
}

@Composable
private fun trialNotAvailable() {
  // Only a license re-check is offered here, with no login or logout action.
  AccessErrorScreen("Trial is not available", "Unfortunately, trial is currently unavailable") {
    checkLicenseLink()
  }
}

@Composable
private fun tooManyRequests() {
  // Refresh re-checks the cached status inside bulkOperation; if the limit still applies, the same
  // screen is composed again.
  AccessErrorScreen("AI Requests Exceeded", "You have used up the maximum amount of AI Assistant requests. Try again in 1 hour.") {
    val pluginScope = LocalPluginScope.current
    Spacer(Modifier.height(12.dp))
    Button(text = "Refresh", styleSet = aiLargeSecondaryButtonStyle()) {
      pluginScope.launch {
        bulkOperation { checkCachedStatus() }
      }
    }
  }
}

@Composable
private fun TrialVolumeExceeded() {
  AccessErrorScreen("Volume Exceeded", "You have used up the maximum amount of AI Assistant requests. Purchase a license to continue using AI Assistant.") {
    checkLicenseLink()
  }
}

@Composable
private fun ProVolumeExceeded(token: UrlTiedGrazieToken) {
  // Remembered without keys, so the day count is computed once when the screen enters composition
  // and is not updated if it stays open past midnight.
  val daysBeforeVolumeRefresh = remember { calculateDaysBeforeVolumeRefresh() }
  AccessErrorScreen("Monthly Volume Exceeded", buildThemedAnnotatedString {
    // The day word is made singular for exactly one, so 1 gives "1 day" and 12 gives "12 days".
    val daysMessage = if (daysBeforeVolumeRefresh == 1) "1 day" else daysBeforeVolumeRefresh.toString() + " days"
    text("It will be restored in $daysMessage. If you need to allocate some extra volume, please ")
    aiLink("contact our support team", link = LinkAnnotation.Url(AI_SUPPORT_URL))
    text(".")
  }) {
    val pluginScope = LocalPluginScope.current
    // Refresh asks for a new quota reading for this token and does not itself leave the screen.
    Button(text = "Refresh", styleSet = aiLargeButtonStyle()) {
      pluginScope.launch {
        requestQuotaUpdate(token)
      }
    }
  }
}

// The volume is restored on the first day of the next month; at least one day is reported.
private fun calculateDaysBeforeVolumeRefresh(): Int {
  // Uses the system default time zone, so the count follows the user's local calendar day rather
  // than UTC.
  val currentDate = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date
  // Takes the first of the current month and adds one month, which also rolls December over to
  // January of the next year; on the 30th of a 31-day month this gives the first of next month, 2
  // days away.
  val dateOfQuotaRefresh = LocalDate(currentDate.year, currentDate.month, 1).plus(1, DateTimeUnit.MONTH)
  val daysBeforeQuotaRefresh = currentDate.daysUntil(dateOfQuotaRefresh)
  return daysBeforeQuotaRefresh.coerceAtLeast(1)
}

@Composable
internal fun checkLicenseLink() {
  val pluginScope = LocalPluginScope.current
  // The click runs as a saga in the plugin scope and re-requests the trial license for the current
  // user with the region fixed to "All", not the selected region.
  aiLink("Check license") {
    pluginScope.saga {
      // Without a user entity there is nobody to request for, so the saga returns at once and the
      // click does nothing.
      val user = entity(AuthUserStateEntity.user) ?: return@saga
      requestAiTrialLicense(user, Regions.from("All"))
    }
  }
}

@Composable
private fun infoScreen(title: String, description: String, buttonsBuilder: @Composable ElnoviaContext.() -> Unit) {
  aiScreenIconWithContent(
    iconBuilder = {
      Icon(
        icon = AiIcons.aiSupport,
        iconSize = 32.dp
      )
    },
    title = title,
    description = buildThemedAnnotatedString {
      text(description)
    },
    buttonsBuilder = buttonsBuilder
  )
}

@Composable
private fun AccessErrorScreen(title: String, description: String, buttonsBuilder: @Composable ElnoviaContext.() -> Unit) {
  // Wraps the plain description in a themed annotated string so both overloads share one layout.
  AccessErrorScreen(title, buildThemedAnnotatedString { text(description) }, buttonsBuilder)
}

/**
 * The annotated overload lets callers embed links in the description, as the volume-exceeded
 * screen does.
 */
@Composable
private fun AccessErrorScreen(title: String, description: AnnotatedString, buttonsBuilder: @Composable ElnoviaContext.() -> Unit) {
  aiScreenIconWithContent(
    iconBuilder = {
      Icon(
        icon = AiIcons.aiSupport,
        iconSize = 32.dp
      )
    },
    title = title,
    description = description,
    buttonsBuilder = buttonsBuilder
  )
}

@Composable
private fun aiScreenIconWithContent(
  iconBuilder: @Composable ColumnScope.() -> Unit,
  title: String,
  description: AnnotatedString,
  buttonsBuilder: @Composable ElnoviaContext.() -> Unit,
) {
  AiScreen {
    // Content is left-aligned, unlike the centred license and trial screens.
    Column(horizontalAlignment = Alignment.Start) {
      iconBuilder()
      Spacer(Modifier.height(24.dp))
      UiHeading(title)
      Spacer(Modifier.height(12.dp))
      // The description may wrap over any number of lines.
      UiText(description, maxLines = Int.MAX_VALUE)
      // Buttons are built on a new ElnoviaContext on each composition and placed straight under
      // the description; callers add their own spacers when they want a gap.
      ElnoviaContext().buttonsBuilder()
    }
  }
}

@Composable
internal fun AiScreen(builder: @Composable ColumnScope.() -> Unit) {
  // The content column is centred in the available area with 16dp padding on every side.
  Box(contentAlignment = Alignment.Center) {
    Column(modifier = Modifier.padding(16.dp)) { builder() }
  }
}

@Composable
internal fun AiMainContentColumn(builder: @Composable ColumnScope.() -> Unit) {
  // A fixed 268dp width keeps the trial, consent and card-verification screens to one narrow
  // column.
  Column(modifier = Modifier.width(268.dp), content = { builder() })
}

@Composable
internal fun aiLink(text: String, external: Boolean = false, onClick: HandlerScope.() -> Unit) {
  // Every link built here uses the medium text style; external defaults to false.
  AiLink(text, textStyle = TextStyleKeys.medium, external = external, onClick = onClick)
}

@Composable
internal fun JbaLogInButton(isLoggingIn: Boolean) {
  Button(
    text = "Log In to JetBrains Account…",
    styleSet = aiLargeButtonStyle(),
    isEnabled = !isLoggingIn,
    isLoading = isLoggingIn,
    loadingText = "Logging In…",
  ) {
    // The login coroutine is launched from the click handler's own scope, so no plugin scope needs
    // to be captured during composition.
    scope.launch {
      login()
    }
  }
}

private suspend fun cancelLoginProcess() {
  // JBA login progresses are cancelled first; any status other than an active login leaves nothing
  // to cancel at that stage.
  when (val jbaAuthenticationStatus = jbaAuthenticationStatus()) {
    is JbaAuthenticationStatus.LogInInProgress -> {
      val progressProvider = jbaAuthenticationStatus.progressProvider
      // A null progress list is skipped, and each listed progress is cancelled by its id.
      progressProvider.progresses?.forEach { progressProvider.cancelProgress(it.id) }
    }
    else -> {}
  }

  // With no cloud login progress entity there is no cloud login to cancel, so the function returns
  // after the JBA step.
  val progressProvider = GrazieCloudLoginProgressEntity.singleOrNull()?.progressProvider ?: return
  progressProvider.progresses?.forEach { progressProvider.cancelProgress(it.id) }
}

internal suspend fun requestQuotaUpdate(token: UrlTiedGrazieToken) {
  // An unknown token means there is no user state, and the update is skipped without error.
  val userState = entity(GrazieCloudUserStateEntity.token, token) ?: return
  withEntities(userState) {
    // singleOrNull returns null both when no quota state belongs to this user and when more than
    // one does, and in either case no update is requested.
    val quotaState = GrazieCloudQuotaStateEntity.all().singleOrNull { it.userState == userState } ?: return@withEntities
    withEntities(quotaState) {
      quotaState.requestQuotaUpdate()
    }
  }
}

/**
 * Both login paths count, so callers see a login as running until the JBA status leaves
 * LogInInProgress and the cloud progress entity is gone.
 */
internal fun isLoginInProgress(): Boolean = isJbaLoginInProgress() || isCloudLoginInProgress()

/**
 * A cloud login is considered running exactly while a progress entity exists, no matter what that
 * entity holds.
 */
internal fun isCloudLoginInProgress(): Boolean = GrazieCloudLoginProgressEntity.singleOrNull() != null

private fun isJbaLoginInProgress(): Boolean = jbaAuthenticationStatus() is JbaAuthenticationStatus.LogInInProgress
