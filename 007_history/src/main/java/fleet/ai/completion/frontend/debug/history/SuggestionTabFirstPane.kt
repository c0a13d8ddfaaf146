package fleet.ai.completion.frontend.debug.history

import elnovia.ElnoviaContext
import elnovia.StateCell

/**
 * First split pane: the steps list, sharing selectedTransformationState with the second pane.
 */
internal class SuggestionTabFirstPane(
  private val selectedTransformationState: StateCell<SuggestionTransformation?>,
  private val metadata: AiCompletionExecutionMetadata,
) : Function1<ElnoviaContext, Unit> {
  override fun invoke(p1: ElnoviaContext) = p1.suggestionStepsList(selectedTransformationState, metadata)
}
