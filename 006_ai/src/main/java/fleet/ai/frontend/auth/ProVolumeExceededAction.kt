/*
 * On each click, it starts a saga in the held plugin scope that requests a quota update for the
 * stored token.
 */
package fleet.ai.frontend.auth

import fleet.ai.frontend.api.cloud.UrlTiedGrazieToken
import fleet.kernel.plugins.PluginScope
import fleet.kernel.saga

import elnovia.ui.events.HandlerScope

private class ProVolumeExceededAction(private val pluginScope: PluginScope, private val token: UrlTiedGrazieToken): (HandlerScope) -> Unit {
  override fun invoke(handlerScope: HandlerScope) {
    pluginScope.saga {
      requestQuotaUpdate(token)
    }
  }
}
