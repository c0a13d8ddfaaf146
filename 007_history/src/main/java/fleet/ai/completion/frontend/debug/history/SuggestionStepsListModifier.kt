/*
 * Draws the given transformation list as a list view in the context it is invoked with;
 * SuggestionStepsColumn applies it at full width.
 */
package fleet.ai.completion.frontend.debug.history

import androidx.compose.runtime.Composable
import elnovia.ElnoviaContext
import elnovia.ui.components.list.ListModel
import elnovia.ui.components.list.listView

internal class SuggestionStepsListModifier(private val model: ListModel<SuggestionTransformation>) : @Composable (ElnoviaContext) -> Unit {
  @Composable
  override fun invoke(context: ElnoviaContext) {
    context.listView(model)
  }
}
