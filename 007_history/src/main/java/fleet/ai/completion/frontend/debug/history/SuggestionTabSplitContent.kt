/*
 * Fills a split with two panes, the steps list first and the step preview second.
 */
package fleet.ai.completion.frontend.debug.history

import elnovia.StateCell
import elnovia.ui.components.split.SplitContext
import elnovia.ui.components.split.SplitModel

internal class SuggestionTabSplitContent(
  private val selectedTransformationState: StateCell<SuggestionTransformation?>,
  private val metadata: AiCompletionExecutionMetadata,
) : Function2<SplitContext, SplitModel, Unit> {
  /**
   * Both panes receive the same selection cell instance, so the list and the preview share one
   * selection state.
   */
  override fun invoke(split: SplitContext, model: SplitModel) {
    split.first(
      firstRule = SuggestionTabFirstPane(selectedTransformationState, metadata)
    )
    split.second(
      secondRule = SuggestionTabSecondPane(selectedTransformationState)
    )
  }
}
