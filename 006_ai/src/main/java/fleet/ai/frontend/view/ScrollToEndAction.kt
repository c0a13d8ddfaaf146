package fleet.ai.frontend.view

import elnovia.StateCell

// Clears the pending scroll-to-the-end command once scrolling has finished.
internal class ScrollToEndAction(val scrollToTheEndCommand: StateCell<Unit?>): () -> Unit {
  override fun invoke() {
    // Resetting to null keeps ScrollTargetHandler from scrolling again on later passes.
    scrollToTheEndCommand.update { null }
  }
}
