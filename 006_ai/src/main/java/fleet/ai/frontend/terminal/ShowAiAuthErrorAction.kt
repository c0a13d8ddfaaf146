package fleet.ai.frontend.terminal

import com.jetbrains.rhizomedb.ChangeScope
import fleet.ai.frontend.api.Result
import fleet.ai.frontend.api.cloud.AiAuthenticationError
import fleet.ai.frontend.api.cloud.GrazieCloudConfiguration
import fleet.ai.frontend.auth.showAiAuthErrorDialog

// Expects a config that is known to be an error result.
internal fun showAiAuthErrorAction(
  config: Result<GrazieCloudConfiguration, AiAuthenticationError>
): ChangeScope.() -> Unit = {
  showAiAuthErrorDialog((config as Result.Error).error)
}
