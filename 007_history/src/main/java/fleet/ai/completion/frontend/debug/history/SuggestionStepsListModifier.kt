package fleet.ai.completion.frontend.debug.history

import elnovia.ElnoviaContext
import elnovia.ui.components.list.ListModel
import elnovia.ui.components.list.listView

/**
 * Renders the given model as a list view in the modified context.
 */
internal class SuggestionStepsListModifier(private val model: ListModel<SuggestionTransformation>) : Function1<ElnoviaContext, Unit> {
  override fun invoke(p1: ElnoviaContext) {
    p1.listView(model)
  }
}
