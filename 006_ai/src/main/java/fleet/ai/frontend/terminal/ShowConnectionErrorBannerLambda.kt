/*
 * Singleton ChangeScope function that shows the connection error banner when it is applied inside
 * a change.
 */
package fleet.ai.frontend.terminal

import com.jetbrains.rhizomedb.ChangeScope
import fleet.ai.frontend.showConnectionErrorBanner

internal object ShowConnectionErrorBannerLambda : Function1<ChangeScope, Unit> {
  override fun invoke(changeScope: ChangeScope) {
    changeScope.showConnectionErrorBanner()
  }
}
