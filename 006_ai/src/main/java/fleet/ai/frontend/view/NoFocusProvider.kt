/*
 * Focus provider that always answers false.
 */
package fleet.ai.frontend.view

internal object NoFocusProvider : () -> Boolean {
  override fun invoke(): Boolean {
    return false
  }
}
