/*
 * Fills the second split pane with a suggestion step preview driven by the shared
 * selected-transformation cell.
 */
package fleet.ai.completion.frontend.debug.history

import androidx.compose.runtime.Composable
import elnovia.ElnoviaContext
import elnovia.StateCell

internal class SuggestionTabSecondPane(
  private val selectedTransformationState: StateCell<SuggestionTransformation?>,
) : @Composable (ElnoviaContext) -> Unit {
  @Composable
  override fun invoke(context: ElnoviaContext) = context.suggestionStepPreview(selectedTransformationState)
}
