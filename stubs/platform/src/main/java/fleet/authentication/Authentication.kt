// Stand-in for the host's account sign-in: signs a local user in and out; no account server is asked.
// Licence requests go to the licence service stand-in, which always refuses.
package fleet.authentication

import elnovia.model.ActionId
import fleet.common.license.FleetLicenseKind
import fleet.common.license.TrialRejectionReason
import kotlinx.serialization.Serializable

@Serializable
data class JbaUser(val id: String, val name: String)

/** Progresses of a running sign-in, each cancellable. */
class ProgressProvider {
  data class Progress(val id: String)

  val progresses: List<Progress>? = null

  fun cancelProgress(id: String) {}
}

sealed interface JbaAuthenticationStatus {
  data object NotAuthenticated : JbaAuthenticationStatus
  data class LogInInProgress(val progressProvider: ProgressProvider) : JbaAuthenticationStatus
  data class Authenticated(val user: JbaUser) : JbaAuthenticationStatus
}

// State that a composition observes, so that a view showing the status follows sign-in and sign-out.
private val status = androidx.compose.runtime.mutableStateOf<JbaAuthenticationStatus>(JbaAuthenticationStatus.NotAuthenticated)

fun jbaAuthenticationStatus(): JbaAuthenticationStatus = status.value

/** Signs in this machine's user. */
suspend fun jbaLogIn(): JbaUser {
  val name = System.getProperty("user.name") ?: "user"
  return JbaUser(name, name).also { status.value = JbaAuthenticationStatus.Authenticated(it) }
}

suspend fun jbaLogOut() {
  status.value = JbaAuthenticationStatus.NotAuthenticated
}

object AuthenticationActionId {
  val JBALogIn = ActionId("JBALogIn")
  @get:JvmName("getJBALogInLower") val jBALogIn get() = JBALogIn
  val JBALogOut = ActionId("JBALogOut")
}

sealed interface TrialLicenseRequestResult {
  data class Licenses(val licenses: List<FleetLicenseKind>) : TrialLicenseRequestResult
  sealed interface Error : TrialLicenseRequestResult {
    data class TrialRejected(val reason: TrialRejectionReason) : Error
    data class Other(val error: String) : Error
  }
}

/** The licence service has no trials to give: every request is rejected. */
suspend fun obtainTrialLicenses(user: JbaUser, kind: FleetLicenseKind): TrialLicenseRequestResult =
  TrialLicenseRequestResult.Error.TrialRejected(TrialRejectionReason.NotAvailable)

/** Asks the licence service for the user's licences again; it has none to give. */
suspend fun refreshLicenses(user: JbaUser, force: Boolean) {}
