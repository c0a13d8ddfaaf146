// Stand-in for the host's sagas: coroutines in a plug-in's scope that may navigate windows.
package fleet.kernel

import fleet.api.FileAddress
import fleet.frontend.ui.layout.window.WindowEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class SagaScope(scope: CoroutineScope) : CoroutineScope by scope {
  /** Shows the file in the window. */
  suspend fun navigate(window: WindowEntity?, navigateTo: FileAddress) {
    if (window != null) change { window[WindowEntity.openedFileAttr] = navigateTo }
  }
}

fun CoroutineScope.saga(vararg keys: Any?, body: suspend SagaScope.() -> Unit): Job = launch { SagaScope(this).body() }
