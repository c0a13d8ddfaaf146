// Stand-in for the host's UI closures: a function kept with the values it captures.
package elnovia.impl

object Runtime {
  /** The function itself; the captured values only key it. */
  fun closure(keys: Array<Any?>, f: Any): Any = f
}
