/*
 * Reading this property inside a PerformScope performs the CommonTrigger.FocusPrev trigger.
 */
package fleet.ai.frontend.editor

import elnovia.model.CommonTrigger
import elnovia.model.PerformScope
import elnovia.model.performAction

internal val PerformScope.focusPrevCallback: Unit get() = performAction(CommonTrigger.FocusPrev)
