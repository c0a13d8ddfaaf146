// Stand-in for the host's line heights: the offsets whose lines an interval's change makes measure again.
package fleet.frontend.document

import andel.intervals.Interval

fun invalidatedHeightOffsets(intervals: List<Interval<Long, *>>): List<Long> = intervals.flatMap { listOf(it.from, it.to) }.sorted()
