// Stand-in for the host's durable UI state: values kept per key for the session.
package fleet.frontend.ui.db

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import elnovia.ElnoviaContext
import elnovia.StateCell
import java.util.concurrent.ConcurrentHashMap

private val durable = ConcurrentHashMap<Any, StateCell<*>>()

@Suppress("UNCHECKED_CAST")
@Composable
fun <T> Any.durableState(stateParams: Any, stateNs: String, initialValue: @Composable () -> T): StateCell<T> {
  val stored = durable[stateParams to stateNs] ?: StateCell(mutableStateOf(initialValue())).also { durable[stateParams to stateNs] = it }
  return androidx.compose.runtime.remember(stateParams, stateNs) { stored } as StateCell<T>
}

/** A state that starts from the stored value that [durableInit] gives, else from [init]. */
@Suppress("UNCHECKED_CAST")
@Composable
fun <T> ElnoviaContext.stateWithDurableInit(key: Any, init: () -> T, durableInit: (Any?, T) -> T): StateCell<T> =
  remember(key) { durable.getOrPut(key) { StateCell(mutableStateOf(durableInit(durable[key]?.value, init()))) } as StateCell<T> }

@Composable
fun <T> ElnoviaContext.stateWithDurableInit(key: Any, init: () -> T, durableInit: () -> T): StateCell<T> =
  stateWithDurableInit(key, init) { _, _ -> durableInit() }
