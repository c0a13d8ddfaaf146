/*
 * Checks the diff model over two small texts: side-by-side readers, offset queries, word-level
 * changes, slices of text around fragments, range joining and a three-side reader. The fixture
 * diff has one modified line and one line added at the end of the right text. Each expectation
 * below works from the character offsets of these texts.
 */
package fleet.diff.common

import andel.text.Text
import andel.text.TextRange
import andel.text.textLines
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull

class DiffTest {
  private val left = Text.fromString("one\ntwo\nthree\nfour\n")
  /**
   * Left offsets: "two" is 4 to 7 and the text ends at 19; right offsets: "2" is 4 to 5, and
   * "five\n" is 17 to 22.
   */
  private val right = Text.fromString("one\n2\nthree\nfour\nfive\n")

  // Line 1 modified (word "two" -> "2"), line 4 added on the right.
  private val diff = SideBySideDiff(listOf(
    SideBySideDiffFragment(DiffFragmentType.MODIFIED, TextRange(4, 8), TextRange(4, 6), listOf(TextRange(4, 7)), listOf(TextRange(4, 5))),
    SideBySideDiffFragment(DiffFragmentType.ADDED, TextRange(19, 19), TextRange(17, 22), emptyList(), emptyList()),
  ))

  @Test
  fun `side by side readers give each side's fragments with lines and text`() {
    val (leftReader, rightReader) = diff.readers(left, right)
    val modified = leftReader.fragment(0)
    assertEquals(1, modified.startLine)
    assertEquals(1, modified.lineCount)
    assertEquals("two\n", modified.fragmentText)
    val added = rightReader.fragment(1)
    assertEquals(4, added.startLine)
    assertEquals("five\n", added.fragmentText)
    // The addition's empty left range covers no lines.
    assertEquals(0, leftReader.fragment(1).lineCount)
    assertEquals(listOf(0L, 1L), rightReader.fragments().map { it.id })
    assertEquals(listOf(DiffFragmentType.MODIFIED, DiffFragmentType.ADDED), diff.fragmentIds().map(diff::fragmentType).toList())
  }

  @Test
  fun `query by right offset pairs the fragment on both sides`() {
    // Offset 5 is the newline after "2", inside the right range 4 to 6; offset 12 starts "four",
    // which no fragment covers, so that query gives null.
    val (l, r) = diff.queryByRightOffset(5, left, right)!!
    assertEquals(0L, l.id)
    assertEquals(TextRange(4, 6), r.range)
    assertNull(diff.queryByRightOffset(12, left, right))
    // From offset 10, inside "three", a forward query is expected to give the addition at 17 and a
    // backward one the modification at 4.
    assertEquals(listOf(1L), diff.queryRight(10, right).map { it.id }.toList())
    assertEquals(listOf(0L), diff.queryRight(10, right, forward = false).map { it.id }.toList())
  }

  @Test
  fun `word changes of a modification, and the whole range of an addition`() {
    val (leftFragments, rightFragments) = diff.fragments(left, right).toList().unzip()
    assertEquals(listOf(DiffChange(TextRange(4, 7), TextRange(4, 5), DiffType.MODIFIED)), getChanges(leftFragments[0], rightFragments[0]))
    assertEquals(listOf(DiffChange(TextRange(19, 19), TextRange(17, 22), DiffType.ADDED)), getChanges(leftFragments[1], rightFragments[1]))
    // A modified fragment without word ranges on one side is expected to be rejected with
    // IllegalArgumentException.
    val noWords = rightFragments[0].copy(wordRanges = emptyList())
    assertFailsWith<IllegalArgumentException> { getChanges(leftFragments[0], noWords) }
  }

  @Test
  fun `slices keep context around fragments, merge neighbours and join across expanded ranges`() {
    // Twenty lines "line0" to "line19" with no final newline.
    val text = Text.fromString((0 until 20).joinToString("\n") { "line$it" })
    val lines = text.view().textLines()
    // Each fragment spans one whole line including its line break, up to the start of the next
    // line.
    fun fragmentAt(line: Int) = DiffFragment(line.toLong(), DiffFragmentType.MODIFIED,
                                             TextRange(lines[line].fromChar, lines[line + 1].fromChar), emptyList(), text)
    val fragments = listOf(fragmentAt(2), fragmentAt(5), fragmentAt(15))
    // Lines 1..4 and 4..7 overlap and merge; 14..17 stays apart; the text bounds are padded.
    val slices = buildDiffSlices(fragments, text, lines, context = 1)
    assertEquals(listOf(0L..0L, lines[1].fromChar.toLong()..lines[7].toChar.toLong(),
                        lines[14].fromChar.toLong()..lines[17].toChar.toLong(), text.charCount.toLong()..text.charCount.toLong()), slices)
    val expanded = buildDiffSlices(fragments, text, lines, context = 1, expanded = listOf(lines[8].fromChar.toLong()..lines[13].toChar.toLong()))
    assertEquals(lines[1].fromChar.toLong()..lines[17].toChar.toLong(), expanded[1])
  }

  @Test
  fun `inline slices cover changed lines with context`() {
    // Offsets: c is 4, d is 6, e is 8, and the newline after e is 9.
    val text = Text.fromString("a\nb\nc\nd\ne\nf")
    val inline = InlineDiff(listOf(null, null, null, DiffFragmentType.ADDED, null, null).map { InlineDiff.Line(it) })
    assertEquals(listOf(4L..9L), buildDiffSlices(inline, text, text.view().textLines(), context = 1))
  }

  @Test
  fun `ranges join when they overlap, and neighbours only when asked`() {
    // 1 to 3 and 2 to 5 overlap and join into 1 to 5; 7 to 8 stays apart.
    assertEquals(listOf(1L..5L, 7L..8L), listOf(1L..3L, 2L..5L, 7L..8L).joinIntersection())
    // 5 and 6 are adjacent but do not overlap, so they join only with mergeNeighbours.
    assertEquals(listOf(1L..8L), listOf(1L..5L, 6L..8L).joinIntersection(mergeNeighbours = true))
  }

  @Test
  fun `three side reader gives each side's range by fragment index`() {
    val base = Text.fromString("a\nb\n")
    // On the base side the fragment covers 2 to 4, which is "b\n".
    val threeSide = ThreeSideDiff(listOf(ThreeSideDiffFragment(DiffFragmentType.MODIFIED, TextRange(0, 2), TextRange(2, 4), TextRange(0, 0))))
    val reader = threeSideDiffReader(threeSide, base, ThreeSideDiffSide.BASE)
    assertEquals(listOf(TextRange(2, 4)), reader.fragments().map { it.range })
    assertEquals("b\n", reader.fragment(0).fragmentText)
    assertEquals(TextRange(2, 4), offsetRange(1, 2, base))
  }
}
