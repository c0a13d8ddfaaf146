/*
 * Wraps patchedAiSnippetTheme as a function that runs with the given ElnoviaContext as its
 * receiver.
 */
package fleet.ai.frontend.view

import elnovia.ElnoviaContext
import elnovia.model.Theme

private object PatchedSnippetTheme : (ElnoviaContext) -> Theme {
  override fun invoke(elnoviaContext: ElnoviaContext): Theme =
    with(elnoviaContext) {
      patchedAiSnippetTheme()
    }
}
