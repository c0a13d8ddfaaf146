// Stand-in for the host's sagas: coroutines in a plug-in's scope that may navigate windows.
package fleet.kernel

import fleet.api.FileAddress
import fleet.frontend.ui.layout.window.WindowEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

class SagaScope(scope: CoroutineScope) : CoroutineScope by scope {
  /** Shows the file in the window, in an editor. */
  suspend fun navigate(window: WindowEntity?, navigateTo: FileAddress) {
    if (window == null) return
    fleet.frontend.navigation.navigate(navigateTo, fleet.frontend.layout.ShowOpts(window = window))
    change { window[WindowEntity.openedFileAttr] = navigateTo }
  }
}

/** Runs [body] as a job of the scope; its value is the body's. */
fun <T> CoroutineScope.saga(vararg keys: Any?, body: suspend SagaScope.() -> T): Deferred<T> = async { SagaScope(this).body() }

/** Runs [body] as a job of [scope]. */
@JvmName("sagaIn")
fun <T> saga(scope: CoroutineScope, body: suspend SagaScope.() -> T): Deferred<T> = scope.saga(body = body)
