// Stand-in for the LLM library's request attributes: keys with JSON values.
package ai.grazie.utils.attributes

class Attributes private constructor(private val values: Map<Key, Value>) {
  open class Key(val name: String) {
    override fun toString(): String = name
  }

  sealed class Value {
    data class Json(val json: String) : Value()
  }

  val keys: Set<Key> get() = values.keys

  operator fun get(key: Key): Value? = values[key]

  fun put(key: Key, value: Value): Attributes = Attributes(values + (key to value))

  companion object {
    val empty = Attributes(emptyMap())
  }
}
