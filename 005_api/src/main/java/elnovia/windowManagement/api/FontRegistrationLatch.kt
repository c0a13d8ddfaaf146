/*
 * Shared one-shot latch: completing this Unit deferred resumes every coroutine awaiting it, and
 * later complete calls return false.
 */
package elnovia.windowManagement.api

import kotlinx.coroutines.CompletableDeferred

@Deprecated(
    message = "Will be removed with next Dock API change",
    replaceWith = ReplaceWith(expression = "Ask Jane Doe")
)
val fontRegistrationLatch = CompletableDeferred<Unit>()
