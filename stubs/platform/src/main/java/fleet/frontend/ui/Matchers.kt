// Stand-in for the host's text matchers: what part of a text a search query matches.
package fleet.frontend.ui

import com.intellij.psi.codeStyle.MinusculeMatcher

fun interface TextMatcher {
  /** The matched ranges of [text]; null when it does not match. */
  fun matchingRanges(text: String): List<IntRange>?
}

fun MinusculeMatcher.toMatcher(): TextMatcher = TextMatcher { text -> matchingIndices(text)?.map { it..it } }
