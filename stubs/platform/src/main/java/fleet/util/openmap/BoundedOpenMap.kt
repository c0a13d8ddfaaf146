// Stand-in for the host's open maps: values by key, the keys bounded to a domain.
package fleet.util.openmap

class BoundedOpenMap<Domain, V>(private val values: Map<Any, V> = emptyMap()) {
  operator fun get(key: Any): V? = values[key]
}
