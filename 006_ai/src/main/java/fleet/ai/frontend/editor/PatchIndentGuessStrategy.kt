/*
 * Chooses the indent for patched text from indent counters, and falls back to the old indent when
 * the counts give no clear answer; text that is mostly tabs yields tabs, otherwise spaces.
 */
package fleet.ai.frontend.editor

import fleet.frontend.editor.editorconfig.GuessedIndent
import fleet.frontend.editor.editorconfig.IndentAutoDetection
import fleet.frontend.editor.editorconfig.IndentStyle

internal class PatchIndentGuessStrategy(
  val oldIndent: String,
) : IndentAutoDetection.GuessStrategy {
  override fun guess(counter: IndentAutoDetection.IndentCounters, smallFragment: Boolean): GuessedIndent? {
    // With no frequent space indent, reuse the old indent: a lone tab means tab style, anything
    // else means that many spaces.
    val mostFrequentIndent = counter.mostFrequentSpaceIndent ?: return if (oldIndent == "\t") {
      GuessedIndent(1, IndentStyle.Tab)
    }
    else {
      GuessedIndent(oldIndent.length, IndentStyle.Space)
    }

    // Tabs win above two thirds of counted lines, e.g. 67 of 100.
    if (counter.tabIndentCount > 0.66 * counter.count) {
      return GuessedIndent(1, IndentStyle.Tab)
    }

    // Keep only indents that occur often enough to be trusted
    val reliableSpaceIndentsCount = counter.frequentSpaceIndentsCount.filterValues { count -> count > 5 }

    // This map holds every reliable width too, so it is non-empty whenever the reliable map is.
    val guessSpaceIndentsCount = counter.frequentSpaceIndentsCount.filterValues { count -> count > 0 }

    return when {
      // A frequent old width is kept; otherwise the largest seen width wins, e.g. counts {2:3,
      // 4:8} with old width 2 give 4.
      reliableSpaceIndentsCount.containsKey(oldIndent.length.toLong()) -> GuessedIndent(oldIndent.length, IndentStyle.Space)
      reliableSpaceIndentsCount.isEmpty() && guessSpaceIndentsCount.isEmpty() -> GuessedIndent(oldIndent.length, IndentStyle.Space)
      else -> GuessedIndent(
        indentSize = guessSpaceIndentsCount.maxBy { it.key }.key.toInt(), // use biggest indent
        indentStyle = IndentStyle.Space,
      )
    }
  }
}
