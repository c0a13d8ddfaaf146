package fleet.ai.frontend.auth

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.ai.frontend.api.cloud.AiAuthenticationError
import fleet.ai.frontend.api.cloud.AiCloudAuthenticationStatus
import fleet.ai.frontend.api.cloud.obtainAiCloudAuthenticationStatus
import fleet.kernel.change

/** A dialog that tells why AI can't be used now; the window shows it until it is closed. */
data class AiAuthErrorDialogEntity(override val eid: EID) : Entity {
  companion object : EntityType<AiAuthErrorDialogEntity>(AiAuthErrorDialogEntity::class, ::AiAuthErrorDialogEntity) {
    val errorAttr = requiredTransient<AiAuthenticationError>("error")
  }

  val error: AiAuthenticationError by errorAttr
}

/** Shows the dialog for [error], unless one is shown already. */
fun ChangeScope.showAiAuthErrorDialog(error: AiAuthenticationError) {
  if (AiAuthErrorDialogEntity.all().isEmpty()) new(AiAuthErrorDialogEntity) { it[AiAuthErrorDialogEntity.errorAttr] = error }
}

@JvmName("showAiAuthErrorDialogIn")
fun showAiAuthErrorDialog(scope: ChangeScope, error: AiAuthenticationError) = scope.showAiAuthErrorDialog(error)

/** Shows the dialog when AI can't be used now; true when it did. */
suspend fun showAiAuthErrorDialogIfNeeded(): Boolean {
  val status = obtainAiCloudAuthenticationStatus()
  if (status is AiCloudAuthenticationStatus.Authenticated.Active) return false
  change { showAiAuthErrorDialog(AiAuthenticationError.SubscriptionExpired(status)) }
  return true
}
