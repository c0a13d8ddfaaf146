/*
 * Database change that opens the AI auth error dialog with the error held by a failed
 * configuration result.
 */
package fleet.ai.frontend.terminal

import com.jetbrains.rhizomedb.ChangeScope

import fleet.ai.frontend.api.Result
import fleet.ai.frontend.api.cloud.AiAuthenticationError
import fleet.ai.frontend.api.cloud.GrazieCloudConfiguration
import fleet.ai.frontend.auth.showAiAuthErrorDialog

internal class ShowAiAuthErrorChange(
  private val config: Result<GrazieCloudConfiguration, AiAuthenticationError>,
) : (ChangeScope) -> Unit {
  override fun invoke(scope: ChangeScope) {
    // The cast throws ClassCastException for Result.Ok, and AskAiSaga only builds this change in
    // its Result.Error branch.
    showAiAuthErrorDialog(scope, (config as Result.Error).error)
  }
}
