/*
 * Answers whether the view may close automatically by asking the wrapped closing policy again on
 * every call.
 */
package fleet.imageviewer.frontend

import fleet.frontend.navigation.ViewClosingPolicy

internal class CanBeAutomaticallyClosedProvider(private val closingPolicy: ViewClosingPolicy) : () -> Boolean {
  override fun invoke(): Boolean = closingPolicy.canBeAutomaticallyClosed()
}
