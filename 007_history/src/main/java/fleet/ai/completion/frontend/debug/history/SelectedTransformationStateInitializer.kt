/*
 * Supplies the starting selection, which is null so no transformation is selected.
 */
package fleet.ai.completion.frontend.debug.history

internal object SelectedTransformationStateInitializer : Function0<SuggestionTransformation?> {
  override fun invoke(): SuggestionTransformation? = null
}
