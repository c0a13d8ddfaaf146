// Stand-in for the host's brace matcher interface.
package elnovia.model.components.editor

import andel.text.TextRange
import fleet.frontend.lang.aspects.NodeAspectProvider
import fleet.util.CancellationToken

class ClosingPair(val rightBrace: String?)

interface BraceMatcher<T> {
  /** The brace at [offset] (or, when [lookBehind], just before it) with its match; empty when it has none. */
  fun findBraces(tree: T?, offset: Long, lookBehind: Boolean = true, cancellationToken: CancellationToken): List<TextRange>
  fun isLeftBrace(brace: String): Boolean
  fun suggestClosingPair(tree: T?, offset: Long, leftBrace: String, cancellationToken: CancellationToken, aspects: NodeAspectProvider): ClosingPair
  /** The first of the left braces that run up to the one at [offset]. */
  fun findLeftmostLBrace(tree: T?, offset: Long, cancellationToken: CancellationToken): TextRange?
}
