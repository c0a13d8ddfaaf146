/*
 * Supplies a new list state with no known leaf sizes and no expanded items.
 */
package fleet.ai.completion.frontend.debug.history

import kotlinx.collections.immutable.persistentHashSetOf
import elnovia.ui.components.list.ListState

internal object ListStateInitializer : Function0<ListState> {
  override fun invoke(): ListState = ListState(
    sizeByLeaf = null,
    expanded = persistentHashSetOf()
  )
}
