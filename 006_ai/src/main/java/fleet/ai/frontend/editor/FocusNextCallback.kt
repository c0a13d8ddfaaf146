/*
 * Property getter that, when read inside a PerformScope, fires the FocusNext trigger.
 */
package fleet.ai.frontend.editor

import elnovia.model.CommonTrigger
import elnovia.model.PerformScope
import elnovia.model.performAction

internal val PerformScope.focusNextCallback: Unit get() = performAction(CommonTrigger.FocusNext)
