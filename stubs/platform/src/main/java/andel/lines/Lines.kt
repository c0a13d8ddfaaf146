// Stand-in for the host's line layout: inlays placed in the text, and the lines' heights.
package andel.lines

import andel.editor.LinesCache
import andel.intervals.Interval
import andel.intervals.Intervals
import andel.text.Text

/** Something drawn inside the text, bound to the range of its interval. */
interface Inlay {
  enum class Binding { BeforeRange, AfterRange }

  fun getBinding(): Binding
}

/** Where the inlay is drawn: before or after its range. */
fun Interval<Long, out Inlay>.getInlayOffset(): Long = if (data.getBinding() == Inlay.Binding.BeforeRange) from else to

/** The lines with the inlays in place; this layout draws inlays within the lines, so the lines stay as they are. */
fun LinesCache.updateInlayHints(document: Text, invalidatedLines: List<Long>, inlays: Intervals<Long, Inlay>, interlines: Intervals<Long, *>, folds: Intervals<Long, *>): LinesCache =
  LinesCache(document)

/** A height counted in hundredths of a line. */
data class LineBasedHeight(val hundredths: Long)

/** The lines with the heights of the interlines and folds; this layout measures lines as it draws them. */
fun updateHeights(cache: LinesCache, interlines: Intervals<Long, *>, folds: Any?, invalidatedOffsets: List<Long>): LinesCache = cache
