/*
 * Initial value for the close flag: closing starts out unrequested.
 */
package fleet.ai.frontend.attachments

object InitialClose : () -> Boolean {
  override fun invoke() = false
}
