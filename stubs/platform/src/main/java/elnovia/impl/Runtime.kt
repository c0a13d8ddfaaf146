// Stand-in for the host's UI closures: a function kept with the values it captures.
package elnovia.impl

object Runtime {
  /** The function itself; the captured values only key it. */
  fun <T> closure(vararg keys: Any?, f: T): T = f
}
