// Stand-in for the host's text model: an immutable text with line lookup by offset and by number.
package andel.text

class Text private constructor(private val chars: String) {
  private val lineStarts: IntArray by lazy {
    val starts = mutableListOf(0)
    chars.forEachIndexed { i, c -> if (c == '\n') starts += i + 1 }
    starts.toIntArray()
  }

  val charCount: Int get() = chars.length
  val lineCount: Long get() = lineStarts.size.toLong()

  fun view(): TextView = TextView(this)

  internal fun lineStart(line: Int): Int = lineStarts[line]
  internal fun lineEnd(line: Int): Int = if (line + 1 < lineStarts.size) lineStarts[line + 1] - 1 else chars.length
  internal fun lineEndWithSeparator(line: Int): Int = if (line + 1 < lineStarts.size) lineStarts[line + 1] else chars.length
  internal fun lineOf(offset: Int): Int {
    require(offset in 0..chars.length) { "offset $offset outside 0..${chars.length}" }
    val i = lineStarts.binarySearch(offset)
    return if (i >= 0) i else -i - 2
  }

  override fun toString(): String = chars
  override fun equals(other: Any?): Boolean = other is Text && other.chars == chars
  override fun hashCode(): Int = chars.hashCode()

  companion object {
    fun fromString(s: CharSequence): Text = Text(s.toString())
  }
}

@JvmInline
value class Line(val line: Int)

val Int.line: Line get() = Line(this)

/** A half-open offset range [start, end). */
data class TextRange(val start: Long, val end: Long) {
  constructor(start: Int, end: Int) : this(start.toLong(), end.toLong())
  constructor(range: IntRange) : this(range.first.toLong(), range.last.toLong() + 1)

  val length: Long get() = end - start
  fun isEmpty(): Boolean = start == end
  operator fun contains(offset: Long): Boolean = offset in start until end
  fun contains(other: TextRange): Boolean = start <= other.start && other.end <= end
}

class TextView(val text: Text) {
  fun lineAt(offset: Int): Int = text.lineOf(offset)
  fun lineStartOffset(line: Line): Int = text.lineStart(line.line)
  fun lineEndOffset(line: Line): Int = text.lineEnd(line.line)
}

fun TextView.charSequence(): CharSequence = text.toString()
fun TextView.charSequence(from: Int, to: Int): CharSequence = text.toString().substring(from, to)
fun TextView.string(range: TextRange): String = text.toString().substring(range.start.toInt(), range.end.toInt())
fun TextView.textLine(line: Line): TextLine = TextLine(text, line.line)
fun TextView.textLines(includeSeparator: Boolean = true): TextLines = TextLines(text, includeSeparator)

/** One line: [fromChar, toChar) without its separator. */
class TextLine(private val text: Text, val lineNumber: Int, private val includeSeparator: Boolean = true) {
  val fromChar: Int get() = text.lineStart(lineNumber)
  val toChar: Int get() = text.lineEnd(lineNumber)
  val toCharIncludingSeparator: Int get() = text.lineEndWithSeparator(lineNumber)
  fun asCharSequence(): CharSequence =
    text.toString().substring(fromChar, if (includeSeparator) toCharIncludingSeparator else toChar)
  fun next(): TextLine? = if (lineNumber + 1 < text.lineCount) TextLine(text, lineNumber + 1, includeSeparator) else null
  fun prev(): TextLine? = if (lineNumber > 0) TextLine(text, lineNumber - 1, includeSeparator) else null
  override fun toString(): String = asCharSequence().toString()
}

class TextLines(private val text: Text, private val includeSeparator: Boolean = true) : AbstractList<TextLine>() {
  override val size: Int get() = text.lineCount.toInt()
  override fun get(index: Int): TextLine = TextLine(text, index, includeSeparator)
  operator fun get(index: Long): TextLine = get(index.toInt())
  fun atCharOffset(offset: Int): TextLine = get(text.lineOf(offset))
  fun atCharOffset(offset: Long): TextLine = atCharOffset(offset.toInt())
}
