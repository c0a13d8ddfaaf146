/*
 * Callable singleton; invoking it just calls an empty method and does nothing.
 */
package fleet.ai.frontend.api.internal

object AiChatSpecialLogger : Function0<Unit> {
  fun doNothing() {
  }

  override operator fun invoke() {
    AiChatSpecialLogger.doNothing()
  }
}
