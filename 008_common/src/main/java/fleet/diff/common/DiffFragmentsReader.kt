/*
 * Maps changed lines to character slices of a text and fragment line spans to character offsets.
 * Fragment slices widen each fragment by context lines, merge overlapping or adjacent line ranges,
 * convert them to characters, then pad to the text bounds and join slices bridged by expanded
 * ranges. editRange and paintRange supply DiffFragment's derived ranges.
 */
package fleet.diff.common

import andel.text.Text
import andel.text.TextLines
import andel.text.TextRange
import andel.text.line
import andel.text.textLine
import andel.text.textLines
import kotlin.math.max
import kotlin.math.min

/**
 * Fragments are computed on each request for the given side; the list form fetches ids 0 until
 * diff.size.
 */
fun threeSideDiffReader(diff: ThreeSideDiff, text: Text, side: ThreeSideDiffSide) =
  DiffFragmentReader(
    { fragmentId -> diff.fragment(fragmentId, side, text) },
    { (0 until diff.size).map { diff.fragment(it.toLong(), side, text) } }
  )

fun buildDiffSlices(
  fragments: List<DiffFragment>,
  text: Text,
  lines: TextLines,
  context: Long,
  expanded: List<LongRange> = emptyList()
): List<LongRange> =
  fragments
    .map { fragment ->
      max(fragment.startLine - context, 0L)..min(fragment.startLine.toLong() + fragment.lineCount + context, text.lineCount - 1)
    }
    .joinIntersection(mergeNeighbours = true)
    .map { lineRangesJoined ->
      fromChar(lineRangesJoined.first, lines, text)..toChar(lineRangesJoined.last, lines, text)
    }
    .joinExpanded(expanded, text.charCount.toLong())

fun buildDiffSlices(
  inlineDiff: InlineDiff,
  text: Text,
  lines: TextLines,
  context: Long
): List<LongRange> {
  // There must be exactly one inline entry per text line, otherwise require throws
  // IllegalArgumentException.
  require(inlineDiff.lines.size == text.lineCount.toInt())
  return inlineDiff.lines.indices
    .filter { lineIndex ->
      inlineDiff.lines[lineIndex].type != null
    }
    .map { diffLineIndex ->
      max(diffLineIndex - context, 0L)..min(diffLineIndex + context, text.lineCount - 1)
    }
    .joinIntersection()
    .map { lineRangesJoined ->
      fromChar(lineRangesJoined.first, lines, text)..toChar(lineRangesJoined.last, lines, text)
    }
}

// Pads the slices with empty ranges at the text bounds and merges neighbouring slices
// whose gap is covered by one of the expanded ranges.
private fun List<LongRange>.joinExpanded(expanded: List<LongRange>, length: Long): List<LongRange> =
  when {
    this.isEmpty() -> this
    else -> {
      val list = buildList(this.size + 2) {
        when (this@joinExpanded.firstOrNull()?.first) {
          0L -> {}
          else -> add(0L..0L)
        }
        addAll(this@joinExpanded)
        when (this@joinExpanded.lastOrNull()?.last) {
          length -> {}
          else -> add(length..length)
        }
      }
      mutableListOf<LongRange>().also { result ->
        var i = 0
        while (i < list.size) {
          var j = i + 1
          // Slice j joins the run when some expanded range ends at or after slice j-1's end and
          // starts at or before slice j's start: slices 0..10 and 20..30 with expanded range 5..25
          // become 0..30.
          while (j < list.size && expanded.any { r -> list[j - 1].last <= r.last && list[j].first >= r.first }) {
            j++
          }
          result.add(list[i].first..list[j - 1].last)
          i = j
        }
      }
    }
  }

/**
 * Expects ranges sorted by start and merges each run where the previous end reaches the next
 * start, or lies one before it with mergeNeighbours: 0..3 and 4..6 stay apart by default but
 * become 0..6 with it.
 */
fun List<LongRange>.joinIntersection(mergeNeighbours: Boolean = false): List<LongRange> {
  val result = mutableListOf<LongRange>()
  var i = 0
  while (i < size) {
    var j = i + 1
    while (j < size && (this[j - 1].last + if (mergeNeighbours) 1 else 0) >= this[j].first) {
      j++
    }
    result.add(this[i].first..this[j - 1].last)
    i = j
  }
  return result
}

/**
 * One past the last character, used as the offset of line indexes beyond the text.
 */
val Text.EOT get() = charCount + 1

fun offsetRange(lineFrom: Int, lineTo: Int, text: Text): TextRange =
  TextRange(
    (if (lineFrom < text.lineCount) text.view().lineStartOffset(lineFrom.line) else text.EOT).toLong(),
    (if (lineTo < text.lineCount) text.view().lineStartOffset(lineTo.line) else text.EOT).toLong()
  )

internal fun offsetToLine(offset: Long, text: Text): Int =
  if (offset >= text.EOT) text.lineCount.toInt() else text.view().lineAt(offset.toInt())

internal fun editRange(fromLine: Int, lineCount: Int, text: Text): TextRange {
  val lines = text.view().textLines()
  var from = fromChar(fromLine, lines, text)
  return when {
    lineCount > 0 -> {
      val toLineIncluding = fromLine + lineCount - 1
      val to = when {
        toLineIncluding >= lines.lastIndex -> {
          from = (from - 1).coerceAtLeast(0L)
          text.charCount.toLong()
        }
        else -> lines[toLineIncluding].toCharIncludingSeparator.toLong()
      }
      TextRange(from, to)
    }
    else -> TextRange(from, from)
  }
}

internal fun paintRange(fromLine: Int, linesCount: Int, text: Text): TextRange {
  val lines = text.view().textLines()
  return when {
    linesCount > 0 -> {
      val toLineInclusive = fromLine + linesCount - 1
      val to = when {
        toLineInclusive >= lines.lastIndex -> text.charCount.toLong()
        else -> text.view().textLine(toLineInclusive.line).toCharIncludingSeparator.toLong()
      }
      TextRange(fromChar(fromLine, lines, text), to)
    }
    else -> {
      val from = if (fromLine > 0) fromChar(fromLine - 1, lines, text) else 0L
      TextRange(from, from)
    }
  }
}

/**
 * Line indexes at or past the line count map to the end of text.
 */
private fun fromChar(lineNumber: Long, lines: TextLines, text: Text): Long =
  when {
    lineNumber < lines.size -> lines[lineNumber].fromChar.toLong()
    else -> text.charCount.toLong()
  }

private fun toChar(lineNumber: Long, lines: TextLines, text: Text): Long =
  when {
    lineNumber < lines.size -> lines[lineNumber].toChar.toLong()
    else -> text.charCount.toLong()
  }

private fun fromChar(lineNumber: Int, lines: TextLines, text: Text): Long =
  when {
    lineNumber < lines.size -> lines[lineNumber].fromChar.toLong()
    else -> text.charCount.toLong()
  }
