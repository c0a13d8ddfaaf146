/*
 * Close-flag update that puts the flag back to false once closing is handled.
 */
package fleet.ai.frontend.attachments

object ResetClose : (Boolean) -> Boolean {
  override fun invoke(close: Boolean) = false
}
