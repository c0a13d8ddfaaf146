// Stand-in for the host's UI event handler scope.
package elnovia.ui.events

import elnovia.ClosureContext
import elnovia.model.ActionContext

class HandlerScope(val actionContext: ActionContext) : ClosureContext
