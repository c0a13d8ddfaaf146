/*
 * A no-argument function object whose result is always true.
 */
package fleet.ai.frontend.view

private object ChatThreadListEnabled : () -> Boolean {
  override fun invoke(): Boolean = true
}
