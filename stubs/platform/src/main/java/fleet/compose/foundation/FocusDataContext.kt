// Stand-in for the host's focus data: what a focused view adds to the action context.
package fleet.compose.foundation

import elnovia.model.DataKey

class FocusDataContext {
  val data = mutableMapOf<DataKey<*>, Any?>()

  operator fun <T> set(key: DataKey<T>, value: T) {
    data[key] = value
  }

  fun <T> put(key: DataKey<T>, value: T) = set(key, value)
}
