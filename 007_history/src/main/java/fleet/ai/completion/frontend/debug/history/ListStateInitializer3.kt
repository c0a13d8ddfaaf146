/*
 * Produces a list state with leaf sizes left null and no items expanded yet.
 */
package fleet.ai.completion.frontend.debug.history

import kotlinx.collections.immutable.persistentHashSetOf
import elnovia.ui.components.list.ListState

internal object ListStateInitializer3 : Function0<ListState> {
  override fun invoke(): ListState = ListState(
    sizeByLeaf = null,
    expanded = persistentHashSetOf()
  )
}
