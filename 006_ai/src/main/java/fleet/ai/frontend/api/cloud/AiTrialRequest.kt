/*
 * Tracks a per-user AI Pro trial license request in the database, with a progress entity marking a
 * request in flight and a result entity holding its outcome. requestAiTrialLicense runs the work
 * inside withAiTrialRequestProgress, which creates the progress entity before the block runs and
 * deletes it afterwards. Inside, the agreement state is checked first, trial licenses are
 * requested next, and any earlier result is replaced. Callers read isAiTrialRequestInProgress and
 * obtainAiTrialRequestState, and cancelAiTrialRequest deletes the stored result.
 */
package fleet.ai.frontend.api.cloud

import com.jetbrains.rhizomedb.exists

import fleet.ai.frontend.api.Result
import fleet.authentication.JbaUser
import fleet.authentication.TrialLicenseRequestResult
import fleet.authentication.obtainTrialLicenses
import fleet.common.license.FleetLicenseKind
import fleet.dock.connectors.region.Region
import fleet.kernel.change
import fleet.util.async.resource

import kotlinx.coroutines.CoroutineScope

/**
 * Yields null when no result exists for the user, or when more than one matches, because of
 * singleOrNull.
 */
fun obtainAiTrialRequestState(user: JbaUser): AiTrialRequestState? =
  AiTrialRequestResultEntity.all().singleOrNull { it.user == user }?.state

suspend fun cancelAiTrialRequest(user: JbaUser) =
  change {
    AiTrialRequestResultEntity.all().singleOrNull { it.user == user }?.delete()
  }

fun isAiTrialRequestInProgress(user: JbaUser) =
  AiTrialRequestProgressEntity.all().any { it.user == user }

private suspend fun <ResultType> withAiTrialRequestProgress(
  user: JbaUser,
  block: suspend CoroutineScope.(progress: AiTrialRequestProgressEntity) -> ResultType,
) = resource<AiTrialRequestProgressEntity> { consumer ->
  val progress = change {
    // At most one progress entity per user is allowed, so a second overlapping request for the
    // same user fails here.
    check(AiTrialRequestProgressEntity.all().singleOrNull { it.user == user } == null) {
      "AiTrialRequestProgressEntity was created prior to withAiTrialRequestProgress call"
    }
    AiTrialRequestProgressEntity.new {
      this.user = user
    }
  }

  // The block runs here with the progress entity; the entity is deleted only after it returns.
  val proof = consumer(progress)

  change {
    check(progress.exists()) {
      "AiTrialRequestProgressEntity was retracted during withAiTrialRequestProgress call"
    }
    progress.delete()
  }
  proof
}.use(block)

private suspend fun obtainAiProTrialLicense(user: JbaUser, region: Region): AiTrialRequestState? {

  when (val result = obtainAiProAgreementState(user, region)) {
    is Result.Ok -> when (val state = result.value) {
      is AiProAgreementState.Signed -> Unit
      is AiProAgreementState.Unsigned -> return AiTrialRequestState.UnsignedAgreement(state.document, user)
    }
    is Result.Error -> return AiTrialRequestState.Error(result.error, user)
  }

  when (val result = obtainTrialLicenses(user, FleetLicenseKind.JetBrainsAiPro)) {
    is TrialLicenseRequestResult.Error.TrialRejected -> return AiTrialRequestState.Rejected(result.reason, user)
    is TrialLicenseRequestResult.Error.Other -> return AiTrialRequestState.Error(result.error, user)
    is TrialLicenseRequestResult.Licenses -> Unit
  }
  // Null means the licenses were granted; an unsigned agreement returns before any license request
  // is made.
  return null
}

suspend fun requestAiTrialLicense(user: JbaUser, region: Region) {
  withAiTrialRequestProgress(user) {
    val result = obtainAiProTrialLicense(user, region)

    change {
      // The old result is cleared first, so a success stores nothing and no stale failure remains.
      AiTrialRequestResultEntity.all().singleOrNull { it.user == user }?.delete()
      if (result != null) {
        AiTrialRequestResultEntity.new {
          this.user = user
          this.state = result
        }
      }
    }
  }
}
