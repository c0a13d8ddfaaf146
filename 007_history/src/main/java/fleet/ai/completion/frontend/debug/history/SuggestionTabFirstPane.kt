/*
 * Fills the first split pane with the suggestion steps list for the given metadata, passing along
 * the selection cell that the second pane also receives.
 */
package fleet.ai.completion.frontend.debug.history

import androidx.compose.runtime.Composable
import elnovia.ElnoviaContext
import elnovia.StateCell

internal class SuggestionTabFirstPane(
  private val selectedTransformationState: StateCell<SuggestionTransformation?>,
  private val metadata: AiCompletionExecutionMetadata,
) : @Composable (ElnoviaContext) -> Unit {
  @Composable
  override fun invoke(context: ElnoviaContext) = context.suggestionStepsList(selectedTransformationState, metadata)
}
