/*
 * Confirms only when exactly one item is given: it runs the confirm handler, then the close
 * request. Empty or multi-item lists do nothing, and the event always stops propagating.
 */
package fleet.ai.frontend.attachments

import elnovia.model.Propagate
import elnovia.ui.events.HandlerScope

class ConfirmSingleItem(
  private val onConfirm: (HandlerScope, AiAttachment) -> Unit,
  private val onCloseRequested: () -> Boolean,
) : (HandlerScope, List<AiAttachment>) -> Propagate {
  override fun invoke(scope: HandlerScope, items: List<AiAttachment>) =
    run {
      items.singleOrNull()?.let {
        onConfirm(scope, it)
        onCloseRequested()
      }
      Propagate.STOP
    }
}
