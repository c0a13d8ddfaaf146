// Stand-in for the host's text model: an immutable text with line lookup by offset and by number.
package andel.text

class Text private constructor(private val chars: String) {
  private val lineStarts: IntArray by lazy {
    val starts = mutableListOf(0)
    chars.forEachIndexed { i, c -> if (c == '\n') starts += i + 1 }
    starts.toIntArray()
  }

  val charCount: Long get() = chars.length.toLong()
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
@kotlinx.serialization.Serializable
data class TextRange(val start: Long, val end: Long) {
  constructor(start: Int, end: Int) : this(start.toLong(), end.toLong())
  constructor(range: IntRange) : this(range.first.toLong(), range.last.toLong() + 1)

  val length: Long get() = end - start
  fun isEmpty(): Boolean = start == end
  operator fun contains(offset: Long): Boolean = offset in start until end
  fun contains(other: TextRange): Boolean = start <= other.start && other.end <= end
}

/** The chars of a text, readable at absolute offsets. */
class TextChars(private val chars: String) : CharSequence by chars {
  fun getAbsolute(offset: Long): Char = chars[offset.toInt()]
  operator fun get(index: Long): Char = chars[index.toInt()]
  fun subSequence(from: Long, to: Long = length.toLong()): TextChars = TextChars(chars.substring(from.toInt(), to.toInt()))
  fun asCharSequence(): TextChars = this
  override fun toString(): String = chars
}

class TextView(val text: Text) {
  fun lineAt(offset: Int): Int = text.lineOf(offset)
  fun lineStartOffset(line: Line): Int = text.lineStart(line.line)
  fun lineEndOffset(line: Line): Int = text.lineEnd(line.line)
}

fun TextView.charSequence(): TextChars = TextChars(text.toString())
fun TextView.charSequence(from: Long, to: Long): CharSequence = text.toString().substring(from.toInt(), to.toInt())
fun TextView.charSequence(range: TextRange): CharSequence = charSequence(range.start, range.end)
fun TextView.string(range: TextRange): String = text.toString().substring(range.start.toInt(), range.end.toInt())
fun TextView.textLine(line: Line): TextLine = TextLine(text, line.line)
fun TextView.textLines(includeSeparator: Boolean = true): TextLines = TextLines(text, includeSeparator)

/** One line: [fromChar, toChar) without its separator. */
class TextLine(private val text: Text, private val line: Int, private val includeSeparator: Boolean = true) {
  val lineNumber: Long get() = line.toLong()
  val fromChar: Long get() = text.lineStart(line).toLong()
  val toChar: Long get() = text.lineEnd(line).toLong()
  val toCharIncludingSeparator: Long get() = text.lineEndWithSeparator(line).toLong()
  val range: TextRange get() = TextRange(fromChar, if (includeSeparator) toCharIncludingSeparator else toChar)
  fun asCharSequence(): TextChars =
    TextChars(text.toString().substring(fromChar.toInt(), (if (includeSeparator) toCharIncludingSeparator else toChar).toInt()))
  fun subSequence(from: Long, to: Long = asCharSequence().length.toLong()): TextChars = asCharSequence().subSequence(from, to)
  fun next(): TextLine? = if (line + 1 < text.lineCount) TextLine(text, line + 1, includeSeparator) else null
  fun prev(): TextLine? = if (line > 0) TextLine(text, line - 1, includeSeparator) else null
  override fun toString(): String = asCharSequence().toString()
}

class TextLines(private val text: Text, private val includeSeparator: Boolean = true) : AbstractList<TextLine>() {
  override val size: Int get() = text.lineCount.toInt()
  override fun get(index: Int): TextLine = TextLine(text, index, includeSeparator)
  operator fun get(index: Long): TextLine = get(index.toInt())
  fun atCharOffset(offset: Int): TextLine = get(text.lineOf(offset))
  fun atCharOffset(offset: Long): TextLine = atCharOffset(offset.toInt())
  fun lineStartOffset(line: Int): Long = text.lineStart(line).toLong()
  fun lineEndOffset(line: Int): Long = (if (includeSeparator) text.lineEndWithSeparator(line) else text.lineEnd(line)).toLong()
}

/** The count of spaces and tabs a line starts with. */
fun TextLine.indentOfLine(): Int = asCharSequence().takeWhile { it == ' ' || it == '\t' }.length

@JvmName("indentOfTextLine")
fun indentOfLine(line: TextLine): Long = line.indentOfLine().toLong()

fun indentOfLine(line: CharSequence): Long = line.takeWhile { it == ' ' || it == '\t' }.length.toLong()

/** The last offset at or before [from] whose char is not [c], or -1. */
fun shiftBackward(text: Text, from: Long, c: Char): Long {
  var i = from
  val s = text.toString()
  while (i >= 0 && s[i.toInt()] == c) i--
  return i
}

fun Text.isNotEmpty(): Boolean = charCount > 0

fun TextRange.isNotEmpty(): Boolean = !isEmpty()
