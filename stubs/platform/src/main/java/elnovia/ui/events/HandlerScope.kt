// Stand-in for the host's UI event handler scope: the action context of the view, and a scope for the work a handler starts.
package elnovia.ui.events

import elnovia.ClosureContext
import elnovia.model.ActionContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

class HandlerScope(val actionContext: ActionContext, val scope: CoroutineScope = handlerScope) : ClosureContext

private val handlerScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

/** The action context handlers of the composition get: the focused window's. */
val LocalActionContext = androidx.compose.runtime.compositionLocalOf<() -> ActionContext> {
  { fleet.frontend.layout.lastFocusedWindow().actionContextCollector.collectActionContext() }
}
