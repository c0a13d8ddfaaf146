// Stand-in for the IDE library's name matching: a pattern's letters found in order in a name, `*` at its start
// letting the match begin anywhere.
package com.intellij.psi.codeStyle

object NameUtil {
  enum class MatchingCaseSensitivity { NONE, FIRST_LETTER, ALL }

  fun buildMatcher(pattern: String, sensitivity: MatchingCaseSensitivity): MinusculeMatcher = MinusculeMatcher(pattern, sensitivity)
}

class MinusculeMatcher(pattern: String, private val sensitivity: NameUtil.MatchingCaseSensitivity) {
  private val anywhere = pattern.startsWith("*")
  private val letters = pattern.trimStart('*').filter { it != ' ' }

  /** The indices of the name that the pattern's letters match, in order; null when it does not match. */
  fun matchingIndices(name: String): List<Int>? {
    val found = mutableListOf<Int>()
    var from = 0
    for ((i, letter) in letters.withIndex()) {
      val exact = sensitivity == NameUtil.MatchingCaseSensitivity.ALL || (i == 0 && sensitivity == NameUtil.MatchingCaseSensitivity.FIRST_LETTER)
      val at = (from until name.length).firstOrNull { name[it] == letter || (!exact && name[it].equals(letter, ignoreCase = true)) } ?: return null
      if (i == 0 && !anywhere && at != 0) return null
      found += at
      from = at + 1
    }
    return found
  }

  fun matches(name: String): Boolean = matchingIndices(name) != null
}
