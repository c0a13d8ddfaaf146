/*
 * Wraps a mutable map and stores dotted setting names as nested maps, with one level for each
 * segment after the first.
 */
package fleet.plugins.terraform.common

@JvmInline
value class TerraformLsSettings private constructor(
  private val mutableMap: MutableMap<String, Any?>,
) {
  constructor() : this(mutableMapOf())

  val map: Map<String, Any?>
    get() = mutableMap

  operator fun get(path: String): Any? {
    val (parts, key) = parsePath(path)
    var map = mutableMap

    // A missing intermediate map returns null instead of failing.
    for (part in parts) {
      @Suppress("UNCHECKED_CAST")
      map = map[part] as MutableMap<String, Any?>?
             ?: return null
    }

    return map[key]
  }

  operator fun set(path: String, value: Any?) {
    val (parts, key) = parsePath(path)
    var map = mutableMap

    for (part in parts) {
      // Missing levels are created as needed, so terraform-ls.terraform.path becomes
      // {terraform={path=value}}.
      @Suppress("UNCHECKED_CAST")
      map = map.computeIfAbsent(part) { mutableMapOf<String, Any?>() } as MutableMap<String, Any?>
    }

    map[key] = value
  }

  // The first path segment is the settings prefix; the last one is the leaf key.
  private fun parsePath(path: String): Pair<MutableList<String>, String> {
    // Any name not in terraformLsSettings throws IllegalArgumentException.
    require(path in terraformLsSettings)

    val parts = path.split(".").drop(1).toMutableList()
    val key = parts.removeLast()
    return parts to key
  }
}
