package fleet.ai.frontend.api.cloud

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.RefFlags
import fleet.ai.frontend.api.Result
import fleet.authentication.JbaAuthenticationStatus
import fleet.authentication.JbaUser
import fleet.authentication.ProgressProvider
import fleet.authentication.jbaAuthenticationStatus
import fleet.common.license.FleetLicenseKind
import fleet.common.license.TrialRejectionReason
import fleet.common.license.licenses
import fleet.dock.connectors.region.Region
import fleet.kernel.DurableEntityType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer

/** A gateway token and the server it is good for. */
@Serializable
data class UrlTiedGrazieToken(val url: String, val token: String)

/** What the AI requests go to: the signed-in user's gateway account. */
data class GrazieCloudConfiguration(val token: UrlTiedGrazieToken)

sealed interface AiAuthenticationError {
  /** The user can't use AI now; [status] tells why. */
  data class SubscriptionExpired(val status: AiCloudAuthenticationStatus) : AiAuthenticationError {
    /** Opens the page where the subscription is bought again. */
    fun reactivateSubscription() = elnovia.windowManagement.extensions.openUrl(fleet.ai.frontend.auth.AI_PURCHASE_URL)
  }
}

/** Where the signed-in user stands with AI: signed in or not, licensed or not, and why not. */
sealed interface AiCloudAuthenticationStatus {
  data object NoAuthentication : AiCloudAuthenticationStatus
  data object InternalError : AiCloudAuthenticationStatus

  sealed interface Authenticated : AiCloudAuthenticationStatus {
    /** A licence in force and a gateway token: AI can be used. */
    data class Active(val kind: FleetLicenseKind, val token: UrlTiedGrazieToken) : Authenticated
    data object NoLicense : Authenticated
    data class TrialRequested(val state: AiTrialRequestState) : Authenticated
    data object WaitingForToken : Authenticated

    sealed interface Pro : Authenticated {
      data object Expired : Pro
      data class OutOfCredits(val token: UrlTiedGrazieToken) : Pro
    }

    sealed interface Trial : Authenticated {
      data object Expired : Trial
      data object OutOfCredits : Trial
      data object WaitingForConsent : Trial
    }

    sealed interface Enterprise : Authenticated {
      data object Prohibited : Enterprise
    }
  }

  sealed interface AuthenticationError : AiCloudAuthenticationStatus {
    data object Banned : AuthenticationError
    data object FailedToLogIn : AuthenticationError
    data object TerritoryLimitation : AuthenticationError
    data object TooManyRequests : AuthenticationError
    data object TrialNotAvailable : AuthenticationError
  }
}

@Serializable
enum class ConsentResult { Waiting, Accepted, Declined }

/** The signed-in user's answer to the AI terms. */
data class AuthUserStateEntity(override val eid: EID) : Entity {
  companion object : DurableEntityType<AuthUserStateEntity>(AuthUserStateEntity::class, ::AuthUserStateEntity) {
    val user = requiredValue("user", JbaUser.serializer())
    val consentAttr = requiredValue("consent", ConsentResult.serializer())
  }

  val user: JbaUser by Companion.user
  var consent: ConsentResult by consentAttr
}

/** The gateway token the cloud login got for a user. */
data class GrazieCloudUserStateEntity(override val eid: EID) : Entity {
  companion object : DurableEntityType<GrazieCloudUserStateEntity>(GrazieCloudUserStateEntity::class, ::GrazieCloudUserStateEntity) {
    val userAttr = requiredValue("user", JbaUser.serializer())
    val token = requiredValue("token", UrlTiedGrazieToken.serializer())
  }

  val user: JbaUser by userAttr
  val tokenValue: UrlTiedGrazieToken by token
}

/** How much of its credits a user state has left. */
data class GrazieCloudQuotaStateEntity(override val eid: EID) : Entity {
  companion object : DurableEntityType<GrazieCloudQuotaStateEntity>(GrazieCloudQuotaStateEntity::class, ::GrazieCloudQuotaStateEntity) {
    val userStateAttr = requiredRef<GrazieCloudUserStateEntity>("userState", RefFlags.CASCADE_DELETE_BY)
    val exhaustedAttr = requiredValue("exhausted", Boolean.serializer())
  }

  val userState: GrazieCloudUserStateEntity by userStateAttr
  var exhausted: Boolean by exhaustedAttr

  /** Asks the gateway for the quota again; the stand-in gateway counts no credits, so nothing is used up. */
  suspend fun requestQuotaUpdate() = fleet.kernel.change { exhausted = false }
}

/** A cloud login in progress. */
data class GrazieCloudLoginProgressEntity(override val eid: EID) : Entity {
  companion object : DurableEntityType<GrazieCloudLoginProgressEntity>(GrazieCloudLoginProgressEntity::class, ::GrazieCloudLoginProgressEntity) {
    val progressProviderAttr = requiredTransient<ProgressProvider>("progressProvider")
  }

  val progressProvider: ProgressProvider by progressProviderAttr
}

private val aiLicenseKinds = setOf(FleetLicenseKind.JetBrainsAiPro, FleetLicenseKind.JetBrainsAiTrial, FleetLicenseKind.JetBrainsAiEnterprise, FleetLicenseKind.Internal)

fun obtainAiCloudAuthenticationStatus(): AiCloudAuthenticationStatus {
  val user = when (val status = jbaAuthenticationStatus()) {
    is JbaAuthenticationStatus.Authenticated -> status.user
    else -> return AiCloudAuthenticationStatus.NoAuthentication
  }
  obtainAiTrialRequestState(user)?.let { return AiCloudAuthenticationStatus.Authenticated.TrialRequested(it) }
  val aiLicenses = licenses(user).filter { it.kind in aiLicenseKinds }
  val license = aiLicenses.firstOrNull { !it.expired }
    ?: return when {
      aiLicenses.any { it.kind == FleetLicenseKind.JetBrainsAiTrial } -> AiCloudAuthenticationStatus.Authenticated.Trial.Expired
      aiLicenses.isNotEmpty() -> AiCloudAuthenticationStatus.Authenticated.Pro.Expired
      else -> AiCloudAuthenticationStatus.Authenticated.NoLicense
    }
  if (AuthUserStateEntity.all().singleOrNull { it.user == user }?.consent != ConsentResult.Accepted) {
    return AiCloudAuthenticationStatus.Authenticated.Trial.WaitingForConsent
  }
  val userState = GrazieCloudUserStateEntity.all().singleOrNull { it.user == user }
                  ?: return AiCloudAuthenticationStatus.Authenticated.WaitingForToken
  if (GrazieCloudQuotaStateEntity.all().any { it.userState == userState && it.exhausted }) {
    return if (license.kind == FleetLicenseKind.JetBrainsAiTrial) AiCloudAuthenticationStatus.Authenticated.Trial.OutOfCredits
    else AiCloudAuthenticationStatus.Authenticated.Pro.OutOfCredits(userState.tokenValue)
  }
  return AiCloudAuthenticationStatus.Authenticated.Active(license.kind, userState.tokenValue)
}

/** The error to show for a status in which the subscription no longer lets the user use AI; null for other statuses. */
fun toError(status: AiCloudAuthenticationStatus): AiAuthenticationError? = when (status) {
  AiCloudAuthenticationStatus.Authenticated.Pro.Expired,
  AiCloudAuthenticationStatus.Authenticated.Trial.Expired -> AiAuthenticationError.SubscriptionExpired(status)
  else -> null
}

@JvmName("toErrorOf")
fun AiCloudAuthenticationStatus.toError(): AiAuthenticationError? = toError(this)

fun isAiLicenseActive(): Boolean = obtainAiCloudAuthenticationStatus() is AiCloudAuthenticationStatus.Authenticated.Active

/** Whether the active AI licence is an internal one, which also unlocks the debugging commands. */
fun isJetBrainsLicense(): Boolean =
  (obtainAiCloudAuthenticationStatus() as? AiCloudAuthenticationStatus.Authenticated.Active)?.kind == FleetLicenseKind.Internal

fun obtainGrazieCloudConfiguration(): Result<GrazieCloudConfiguration, AiAuthenticationError> =
  when (val status = obtainAiCloudAuthenticationStatus()) {
    is AiCloudAuthenticationStatus.Authenticated.Active -> Result.Ok(GrazieCloudConfiguration(status.token))
    else -> Result.Error(AiAuthenticationError.SubscriptionExpired(status))
  }

suspend fun <T> withActiveGrazieConfiguration(activeConfiguration: GrazieCloudConfiguration, block: suspend CoroutineScope.(GrazieCloudConfiguration) -> T): T =
  coroutineScope { block(activeConfiguration) }

fun createGrazieClient(configuration: GrazieCloudConfiguration): SuspendableAPIGatewayClient =
  SuspendableAPIGatewayClient(configuration.token.url, configuration.token.token)

suspend fun <T> withGrazieClient(configuration: GrazieCloudConfiguration, block: suspend (SuspendableAPIGatewayClient) -> T): T =
  block(createGrazieClient(configuration))

sealed interface AiProAgreementState {
  data object Signed : AiProAgreementState
  data class Unsigned(val document: String) : AiProAgreementState
}

/** Whether the user agreed to the AI Pro terms of the region; the agreement is the user's consent. */
fun obtainAiProAgreementState(user: JbaUser, region: Region): Result<AiProAgreementState, String> =
  when (AuthUserStateEntity.all().singleOrNull { it.user == user }?.consent) {
    ConsentResult.Accepted -> Result.Ok(AiProAgreementState.Signed)
    else -> Result.Ok(AiProAgreementState.Unsigned("AI Pro terms of service (${region.externalId})"))
  }

@Serializable
sealed interface AiTrialRequestState {
  val user: JbaUser

  @Serializable
  data class UnsignedAgreement(val document: String, override val user: JbaUser) : AiTrialRequestState

  @Serializable
  data class Error(val error: String, override val user: JbaUser) : AiTrialRequestState

  @Serializable
  data class Rejected(val reason: TrialRejectionReason, override val user: JbaUser) : AiTrialRequestState
}

/** What the last trial request of a user came to. */
data class AiTrialRequestResultEntity(override val eid: EID) : Entity {
  companion object : DurableEntityType<AiTrialRequestResultEntity>(AiTrialRequestResultEntity::class, ::AiTrialRequestResultEntity) {
    val userAttr = requiredValue("user", JbaUser.serializer())
    val stateAttr = requiredValue("state", AiTrialRequestState.serializer())
  }

  var user: JbaUser by userAttr
  var state: AiTrialRequestState by stateAttr
}

/** A trial request of a user that is running. */
data class AiTrialRequestProgressEntity(override val eid: EID) : Entity {
  companion object : DurableEntityType<AiTrialRequestProgressEntity>(AiTrialRequestProgressEntity::class, ::AiTrialRequestProgressEntity) {
    val userAttr = requiredValue("user", JbaUser.serializer())
  }

  var user: JbaUser by userAttr
}
