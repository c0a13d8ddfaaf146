package fleet.diff.common

import andel.text.TextRange

enum class DiffFragmentType { ADDED, DELETED, MODIFIED }

/** The kind of one word change inside a modified fragment. */
enum class DiffType { ADDED, DELETED, MODIFIED }

data class DiffChange(val left: TextRange, val right: TextRange, val type: DiffType)

/** One side of a fragment: its type and the ranges of its changed words. */
data class DiffFragmentSide(val type: DiffFragmentType, val words: List<TextRange>)

data class SideBySideDiffFragment(
  val type: DiffFragmentType,
  val leftRange: TextRange,
  val rightRange: TextRange,
  val leftWords: List<TextRange>,
  val rightWords: List<TextRange>,
)

enum class ThreeSideDiffSide { LEFT, BASE, RIGHT }

data class ThreeSideDiffFragment(val type: DiffFragmentType, val leftRange: TextRange, val baseRange: TextRange, val rightRange: TextRange) {
  fun range(side: ThreeSideDiffSide): TextRange = when (side) {
    ThreeSideDiffSide.LEFT -> leftRange
    ThreeSideDiffSide.BASE -> baseRange
    ThreeSideDiffSide.RIGHT -> rightRange
  }
}

/** Per line of a text, the type of the change on it, or null for an unchanged line. */
data class InlineDiff(val lines: List<Line>) {
  data class Line(val type: DiffFragmentType?)
}
