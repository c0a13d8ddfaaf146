/*
 * Stores a two-pane diff as two interval collections, one over left-text offsets and one over
 * right-text offsets, that share fragment ids. Intervals become DiffFragment objects bound to a
 * given Text only when a fragment is read. Lookups by id, by right-side offset or in sequence all
 * rely on the shared ids, so a right interval found by offset yields its left partner through
 * findById. getChanges then splits a matched pair into DiffChange entries.
 */
package fleet.diff.common

import andel.editor.toRange
import andel.intervals.Interval
import andel.intervals.Intervals
import andel.text.Text

data class SideBySideDiff(private val left: Intervals<Long, DiffFragmentSide>,
                          private val right: Intervals<Long, DiffFragmentSide>,
                          val size: Int) {
  private val empty = size == 0

  /**
   * Each fragment's list index becomes its id on both sides, so ids run from 0 to size-1 and equal
   * ids pair a left range with its right range.
   */
  constructor(fragments: List<SideBySideDiffFragment>) : this(
    Intervals.fromIntervals(fragments.mapIndexed { index, f -> Interval(index.toLong(), f.leftRange, false, false, DiffFragmentSide(f.type, f.leftWords)) }),
    Intervals.fromIntervals(fragments.mapIndexed { index, f -> Interval(index.toLong(), f.rightRange, false, false, DiffFragmentSide(f.type, f.rightWords)) }),
    fragments.size)

  fun isEmpty(): Boolean {
    return empty
  }

  fun readers(leftText: Text, rightText: Text): Pair<DiffFragmentReader, DiffFragmentReader> {
    return Pair(reader(left, leftText), reader(right, rightText))
  }

  private fun reader(side: Intervals<Long, DiffFragmentSide>, text: Text): DiffFragmentReader {
    // The !! makes the by-id reader throw for an id not present on this side.
    return DiffFragmentReader({ id -> side.findById(id)!!.toDiffFragment(text) },
                              { side.asIterable().map { it.toDiffFragment(text) } })
  }

  fun fragmentType(id: Long): DiffFragmentType {
    // Both sides are built with the same f.type, so reading it from the right side alone is
    // enough.
    return right.findById(id)!!.data.type
  }

  fun fragmentIds(): Sequence<Long> {
    return right.all().map { it.id }
  }

  fun leftSide(text: Text): Sequence<DiffFragment> {
    return left.all().map { it.toDiffFragment(text) }
  }

  fun rightSide(text: Text): Sequence<DiffFragment> {
    return right.all().map { it.toDiffFragment(text) }
  }

  fun leftFragment(id: Long, text: Text): DiffFragment {
    return left.findById(id)!!.toDiffFragment(text)
  }

  fun rightFragment(id: Long, text: Text): DiffFragment {
    return right.findById(id)!!.toDiffFragment(text)
  }

  fun fragments(leftText: Text, rightText: Text): Sequence<Pair<DiffFragment, DiffFragment>> {
    // zip pairs the nth left interval with the nth right interval in query order and stops at the
    // shorter sequence.
    return left.all().zip(right.all()).map { (l, r) -> Pair(l.toDiffFragment(leftText), r.toDiffFragment(rightText)) }
  }

  fun queryByRightOffset(offset: Long, leftText: Text, rightText: Text): Pair<DiffFragment, DiffFragment>? {
    // The end offset is handled separately: with charCount 10 and offset 10, the last interval is
    // used only if its start is at least 10, so one starting at 7 gives null.
    val rightInterval = if (rightText.charCount > 0 && offset == rightText.charCount.toLong()) { // is in the end?
      val lastFragment = right.queryReversed(0, Long.MAX_VALUE).firstOrNull()
      lastFragment?.takeIf { (lastFragment?.from?.toInt() ?: 0) >= rightText.charCount }
    }
    else {
      right.query(offset, offset).firstOrNull()
    }


    return rightInterval?.let {
      // The left partner is found by the shared id, and the !! throws if it is missing.
      val leftFragment = left.findById(it.id)!!.toDiffFragment(leftText)
      Pair(leftFragment, it.toDiffFragment(rightText))
    }
  }

  fun queryRight(offset: Long, text: Text, forward: Boolean = true): Sequence<DiffFragment> {
    val seq = if (forward) {
      right.query(offset, Long.MAX_VALUE)
    }
    else {
      // Going backward yields the intervals in the 0..offset range in reversed order.
      right.queryReversed(0, offset)
    }
    return seq.map { it.toDiffFragment(text) }
  }

  val rightStartOffset: Long?
    get() = right.asIterable().firstOrNull()?.from
}

/**
 * MODIFIED pairs word ranges by index: an empty left range counts as ADDED and an empty right
 * range as DELETED. It throws if the right side has no word ranges. Types other than MODIFIED,
 * ADDED and DELETED give no changes.
 */
fun getChanges(left: DiffFragment, right: DiffFragment): List<DiffChange> {
  val fragmentType = right.type
  return when (fragmentType) {
    DiffFragmentType.MODIFIED -> {
      if (right.wordRanges.isEmpty()) {
        throw IllegalArgumentException("modification with empty word diff")
      }
      else {
        left.wordRanges.zip(right.wordRanges).map { (leftRange, rightRange) ->
          val type = if (leftRange.isEmpty()) DiffType.ADDED
          else if (rightRange.isEmpty()) DiffType.DELETED
          else DiffType.MODIFIED
          DiffChange(leftRange, rightRange, type)
        }
      }
    }
    DiffFragmentType.ADDED,
    DiffFragmentType.DELETED -> {
      listOf(DiffChange(left.range, right.range,
                        if (fragmentType == DiffFragmentType.ADDED) DiffType.ADDED else DiffType.DELETED))
    }
    else -> emptyList()
  }
}


private fun Intervals<Long, DiffFragmentSide>.all(): Sequence<Interval<Long, DiffFragmentSide>> {
  return this.query(0, Long.MAX_VALUE)
}

/**
 * The fragment's range comes from the interval bounds through toRange.
 */
private fun Interval<Long, DiffFragmentSide>.toDiffFragment(text: Text): DiffFragment {
  return DiffFragment(id, data.type, toRange(), data.words, text)
}
