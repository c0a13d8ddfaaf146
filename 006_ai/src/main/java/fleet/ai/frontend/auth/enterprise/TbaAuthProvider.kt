package fleet.ai.frontend.auth.enterprise

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.ai.frontend.settings.AiAuthSettings
import fleet.common.settings.Settings
import fleet.frontend.toolboxAppPath
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receiveParameters
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.post
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/** The enterprise token the desktop helper gave; null while there is none. */
data class TbaAuthProviderEntity(override val eid: EID) : Entity {
  companion object : EntityType<TbaAuthProviderEntity>(TbaAuthProviderEntity::class, ::TbaAuthProviderEntity) {
    val token = requiredTransient<MutableStateFlow<String?>>("token")
  }

  val tokenFlow: MutableStateFlow<String?> by token
}

sealed interface TbaTokenResult {
  data class Success(val token: String) : TbaTokenResult

  sealed interface Failure : TbaTokenResult {
    data class Timeout(val message: String) : Failure
  }
}

/** How long the helper has to call back. */
internal val tokenSupplyTimeout: Duration = 30.seconds

internal fun tbaAuthLogger(): KLogger = KLoggers.logger("tba-auth")

/** The helper's callback: with the token of this run, its enterprise token completes [token]. */
internal fun Route.tbaAuthRoutes(callbackToken: String, token: CompletableDeferred<TbaTokenResult>) {
  post("/api/tba-auth") {
    val parameters = call.receiveParameters()
    val enterpriseToken = parameters["token"]
    if (parameters["callbackToken"] != callbackToken || enterpriseToken == null) {
      call.respond(HttpStatusCode.Forbidden)
    }
    else {
      token.complete(TbaTokenResult.Success(enterpriseToken))
      call.respond(HttpStatusCode.OK)
    }
  }
}

/** Gets the enterprise token from the desktop helper, when enterprise sign-in is on and the helper is there. */
internal suspend fun tbaTokenUpdater(entity: TbaAuthProviderEntity) {
  val path = Settings.get(toolboxAppPath)
  if (!Settings.get(AiAuthSettings.enterprise) || path.isBlank()) return
  entity.tokenFlow.value = (getAuthToken(path) as? TbaTokenResult.Success)?.token
}
