/*
 * Gives a list its starting state: leaf sizes unset and an empty set of expanded items.
 */
package fleet.ai.completion.frontend.debug.history

import kotlinx.collections.immutable.persistentHashSetOf
import elnovia.ui.components.list.ListState

internal object ListStateInitializer2 : Function0<ListState> {
  override fun invoke(): ListState = ListState(
    sizeByLeaf = null,
    expanded = persistentHashSetOf()
  )
}
