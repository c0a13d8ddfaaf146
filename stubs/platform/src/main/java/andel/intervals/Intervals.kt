// Stand-in for the host's interval collections: intervals with ids and data, queried by overlap.
package andel.intervals

import andel.text.TextRange

data class Interval<K, out T>(val id: K, val from: Long, val to: Long, val closedLeft: Boolean, val closedRight: Boolean, val data: T) {
  constructor(id: K, range: TextRange, closedLeft: Boolean, closedRight: Boolean, data: T) :
    this(id, range.start, range.end, closedLeft, closedRight, data)
}

class Intervals<K, out T> private constructor(private val sorted: List<Interval<K, T>>) {
  fun asIterable(): Iterable<Interval<K, T>> = sorted

  fun findById(id: K): Interval<K, T>? = sorted.firstOrNull { it.id == id }

  /** Intervals that touch [from, to], in start order. */
  fun query(from: Long, to: Long): Sequence<Interval<K, T>> =
    sorted.asSequence().filter { it.to >= from && it.from <= to }

  fun queryReversed(from: Long, to: Long): Sequence<Interval<K, T>> =
    sorted.asReversed().asSequence().filter { it.to >= from && it.from <= to }

  operator fun plus(other: Intervals<K, @UnsafeVariance T>): Intervals<K, T> = fromIntervals(sorted + other.sorted)

  fun addIntervals(intervals: List<Interval<K, @UnsafeVariance T>>): Intervals<K, T> = fromIntervals(sorted + intervals)

  fun removeByIds(ids: Collection<K>): Intervals<K, T> = fromIntervals(sorted.filter { it.id !in ids })

  companion object {
    /** Intervals that drop those an edit collapses to nothing; these ones keep them. */
    fun droppingCollapsed(): Companion = this

    fun <K, T> fromIntervals(intervals: Iterable<Interval<K, T>>): Intervals<K, T> =
      Intervals(intervals.sortedWith(compareBy({ it.from }, { it.to })))
  }
}
