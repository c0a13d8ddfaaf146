/*
 * Text handler that accepts a string and does nothing with it.
 */
package fleet.ai.frontend.view

internal object EmptyStringHandler : (String) -> Unit {
  override fun invoke(text: String) {

  }
}
