/*
 * Shows the start-trial button for an already authenticated user, along with the region resolved
 * from the current region id. The id is collected as state, so a change in it recomposes this
 * content.
 */
package fleet.ai.frontend.auth

import androidx.compose.runtime.Composable

import androidx.compose.runtime.noriaCollectAsState
import androidx.compose.runtime.remember

import fleet.authentication.JbaAuthenticationStatus
import fleet.dock.connectors.region.Regions

import elnovia.ElnoviaContext

class ChooseLicenseStartTrial(private val status: JbaAuthenticationStatus) : @Composable (ElnoviaContext) -> Unit {
    @Composable override fun invoke(context: ElnoviaContext) {
        with(context) {
            val regionIdState = currentRegionId().noriaCollectAsState(this)
            // The region is resolved again only when the selected region id changes
            val region = remember(regionIdState.value) { Regions.fromExternalId(regionIdState.value) }
            (status as JbaAuthenticationStatus.Authenticated).let {
                StartTrialButton(user = it.user, region = region)
            }
        }
    }
}
