package fleet.ai.frontend.auth

import fleet.ai.frontend.api.cloud.AuthUserStateEntity
import fleet.ai.frontend.api.cloud.ConsentResult
import fleet.ai.frontend.api.cloud.GrazieCloudUserStateEntity
import fleet.ai.frontend.api.cloud.UrlTiedGrazieToken
import fleet.authentication.JbaAuthenticationStatus
import fleet.authentication.jbaAuthenticationStatus
import fleet.authentication.jbaLogIn
import fleet.authentication.jbaLogOut
import fleet.authentication.refreshLicenses
import fleet.dock.connectors.region.Region
import fleet.frontend.icons.IconKey
import fleet.kernel.change
import fleet.util.UID

object AiIcons {
  val check = IconKey("ai/check")
  val aiSupport = IconKey("ai/support")
}

object AiUrls {
  /** The AI terms that apply in the region. */
  fun TERMS_OF_SERVICE_URL_MAPPING(region: Region): String = when (region.externalId) {
    "China" -> "https://www.jetbrains.com/legal/docs/terms/jetbrains-ai/service-terms/china/"
    else -> "https://www.jetbrains.com/legal/docs/terms/jetbrains-ai/service-terms/"
  }
}

/** Signs the account in; the AI terms then wait for the user's consent. */
suspend fun login() {
  val user = jbaLogIn()
  change {
    if (AuthUserStateEntity.all().none { it.user == user }) {
      new(AuthUserStateEntity) {
        it[AuthUserStateEntity.user] = user
        it[AuthUserStateEntity.consentAttr] = ConsentResult.Waiting
      }
    }
  }
}

/** Signs the account out and forgets its consent and gateway token. */
suspend fun logout() {
  jbaLogOut()
  change {
    AuthUserStateEntity.all().forEach { it.delete() }
    GrazieCloudUserStateEntity.all().forEach { it.delete() }
  }
}

/** The user agrees to the AI terms: the gateway gives the user a token. */
suspend fun acceptConsent() {
  val user = (jbaAuthenticationStatus() as? JbaAuthenticationStatus.Authenticated)?.user ?: return
  change {
    AuthUserStateEntity.all().filter { it.user == user }.forEach { it.consent = ConsentResult.Accepted }
    if (GrazieCloudUserStateEntity.all().none { it.user == user }) {
      new(GrazieCloudUserStateEntity) {
        it[GrazieCloudUserStateEntity.userAttr] = user
        it[GrazieCloudUserStateEntity.token] = UrlTiedGrazieToken("local", UID.random().id)
      }
    }
  }
}

/** The user declines the AI terms, which signs the account out. */
suspend fun declineConsent() {
  change { AuthUserStateEntity.all().forEach { it.consent = ConsentResult.Declined } }
  logout()
}

/** Asks the licence service for the signed-in user's licences again. */
suspend fun checkCachedStatus() {
  val user = (jbaAuthenticationStatus() as? JbaAuthenticationStatus.Authenticated)?.user ?: return
  refreshLicenses(user, force = true)
}

/** Runs the operations of a click as one. */
suspend fun <T> bulkOperation(operations: suspend () -> T): T = operations()
