/*
 * A (Unit) -> Unit handler that ignores its argument and does nothing.
 */
package fleet.ai.frontend.view

internal data object NoopUnitHandler : (Unit) -> Unit {
  override fun invoke(unit: Unit) {}
}
