/*
 * Exposes a change action that shows the connection error banner.
 */
package fleet.ai.frontend.terminal

import com.jetbrains.rhizomedb.ChangeScope
import fleet.ai.frontend.showConnectionErrorBanner

internal val showFixCommandConnectionError: ChangeScope.() -> Unit = {
  showConnectionErrorBanner()
}
