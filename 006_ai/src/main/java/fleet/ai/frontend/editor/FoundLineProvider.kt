/*
 * Returns the first non-blank line at exact distance zero, or null if none exists.
 */
package fleet.ai.frontend.editor

import kotlin.sequences.Sequence

internal class FoundLineProvider(val nextLines: Sequence<LineDistance>) : () -> LineDistance? {
  override fun invoke(): LineDistance? = nextLines.firstOrNull {
    it.line.isNotBlank() && it.distance == 0.0
  }
}
