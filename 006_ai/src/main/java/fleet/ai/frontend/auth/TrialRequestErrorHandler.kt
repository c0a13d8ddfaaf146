/*
 * Handles an event by starting a saga, given the user, that cancels that user's pending AI trial
 * request.
 */
package fleet.ai.frontend.auth

import fleet.ai.frontend.api.cloud.cancelAiTrialRequest
import fleet.authentication.JbaUser
import fleet.kernel.plugins.PluginScope
import fleet.kernel.saga

import kotlin.jvm.internal.Lambda

import kotlinx.coroutines.CoroutineScope

import elnovia.ui.events.HandlerScope

/**
 * Cancels the pending AI trial request of the user.
 */
internal class TrialRequestErrorHandler(
  private val pluginScope: PluginScope,
  private val user: JbaUser,
) : Lambda<Unit>(1), (HandlerScope) -> Unit {
  /**
   * The plugin scope is cast to CoroutineScope to start the saga, so a PluginScope that is not one
   * throws ClassCastException.
   */
  override fun invoke(button: HandlerScope) {
    (pluginScope as CoroutineScope).saga(user) {
      cancelAiTrialRequest(user)
    }
  }
}
