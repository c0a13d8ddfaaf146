/*
 * Holds one diff fragment's character range over a text and recomputes, on each access, the
 * clamped offsets, line span, edit and paint ranges, and the edit range's text.
 */
package fleet.diff.common

import andel.text.Text
import andel.text.TextRange
import andel.text.string

data class DiffFragment(
  val id: Long,
  val type: DiffFragmentType,
  val range: TextRange,
  val wordRanges: List<TextRange>,
  val text: Text
) {
  val startOffset get() = range.start.coerceIn(0L, text.charCount.toLong())
  val endOffsetExcluding get() = range.end.coerceIn(0L, text.charCount.toLong())
  val startLine get() = offsetToLine(range.start, text)
  /**
   * An end offset at or past EOT counts as lineCount, one past the last line index.
   */
  val lineCount get() = offsetToLine(range.end, text) - offsetToLine(range.start, text)
  val editRange: TextRange get() = editRange(startLine, lineCount, text)
  val paintRange: TextRange get() = paintRange(startLine, lineCount, text)
  val fragmentText get() = text.view().string(editRange)
}
