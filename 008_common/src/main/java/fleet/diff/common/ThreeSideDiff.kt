/*
 * Keeps three-way diff fragments in a list indexed by id, and on request builds one side's
 * DiffFragment without word ranges.
 */
package fleet.diff.common

import andel.text.Text

data class ThreeSideDiff(private val fragments: List<ThreeSideDiffFragment>) {
  val size = fragments.size

  fun fragment(id: Long, side: ThreeSideDiffSide, text: Text): DiffFragment {
    val f = fragments[id.toInt()]
    return DiffFragment(id, f.type, f.range(side), emptyList(), text)
  }

  fun fragmentIds(): List<Long> {
    return (0..size - 1).map { it.toLong() }
  }
}
