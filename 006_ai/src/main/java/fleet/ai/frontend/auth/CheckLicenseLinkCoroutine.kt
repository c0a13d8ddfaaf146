/*
 * Refreshes licenses for the signed-in user and does nothing when there is no authenticated status
 * or no user.
 */
package fleet.ai.frontend.auth

import fleet.authentication.JbaAuthenticationStatus
import fleet.authentication.jbaAuthenticationStatus
import fleet.authentication.refreshLicenses

import kotlinx.coroutines.CoroutineScope

class CheckLicenseLinkCoroutine {
    suspend operator fun invoke(scope: CoroutineScope) {
        // The safe cast turns any other status into null.
        val status = jbaAuthenticationStatus() as? JbaAuthenticationStatus.Authenticated
        status?.user?.let { user ->
            refreshLicenses(user, true)
        }
    }
}
