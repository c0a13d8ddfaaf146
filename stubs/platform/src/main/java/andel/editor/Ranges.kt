// Stand-in for the host's editor range helpers.
package andel.editor

import andel.intervals.Interval
import andel.text.TextRange

fun Interval<*, *>.toRange(): TextRange = TextRange(from, to)
