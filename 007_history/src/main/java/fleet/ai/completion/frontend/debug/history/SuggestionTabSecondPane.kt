package fleet.ai.completion.frontend.debug.history

import elnovia.ElnoviaContext
import elnovia.StateCell

/**
 * Second split pane: the preview, driven only by the selection state.
 */
internal class SuggestionTabSecondPane(
  private val selectedTransformationState: StateCell<SuggestionTransformation?>,
) : Function1<ElnoviaContext, Unit> {
  override fun invoke(p1: ElnoviaContext) = p1.suggestionStepPreview(selectedTransformationState)
}
