/*
 * Finds word and camel-hump boundaries in plain text and builds the editor's word commands on
 * them: moving, selecting and deleting by word, and growing or narrowing the selection. Expansion
 * candidates come from the word ranges at the selection start and from the syntax nodes that
 * enclose the selection. Each expansion pushes the old selection on a per-editor stack, and
 * shrinking pops that stack.
 */
package fleet.frontend.lang

import andel.editor.Caret
import andel.editor.CaretPosition
import andel.editor.MutableEditor
import andel.editor.deleteRange
import andel.editor.moveCaret
import andel.text.TextRange
import fleet.ast.documentAST
import fleet.com.intellij.psi.TokenType
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.ancestors
import fleet.com.jetbrains.lang.syntax.children
import java.util.WeakHashMap

private fun isWordChar(c: Char) = c.isLetterOrDigit() || c == '_'

/**
 * Words end where word chars meet other chars, and whitespace meets punctuation. With camel humps a hump starts
 * at an upper-case letter after a lower-case one, and at the last of a run of capitals before a lower-case one.
 */
internal fun isWordBoundary(text: CharSequence, offset: Int, camelHumps: Boolean): Boolean {
  // The text's ends always count as boundaries, so the searches below stop at 0 and text.length.
  if (offset <= 0 || offset >= text.length) return true
  val prev = text[offset - 1]
  val next = text[offset]
  if (isWordChar(prev) != isWordChar(next)) return true
  // Between two non-word chars only a whitespace change counts: in "a ( b" every offset from 1 to
  // 4 is a boundary, while two spaces in a row or "((" are not.
  if (!isWordChar(prev)) return prev.isWhitespace() != next.isWhitespace()
  if (!camelHumps) return false
  if (prev.isLowerCase() && next.isUpperCase()) return true
  // In "HTTPServer" the boundary falls before the S, because the next char is a lower-case e; the
  // bounds check keeps a trailing capital run from indexing past the end.
  return prev.isUpperCase() && next.isUpperCase() && offset + 1 < text.length && text[offset + 1].isLowerCase()
}

/**
 * The search starts one past the offset, so the caret always moves forward unless it is already at
 * the end. For "val fooBarBaz" from 4 it gives 13, or 7 with humps.
 */
internal fun nextWordBoundary(text: CharSequence, offset: Int, camelHumps: Boolean): Int =
  (offset + 1..text.length).firstOrNull { isWordBoundary(text, it, camelHumps) } ?: text.length

/**
 * From offset 0 the range is empty and the result stays 0.
 */
internal fun prevWordBoundary(text: CharSequence, offset: Int, camelHumps: Boolean): Int =
  (offset - 1 downTo 0).firstOrNull { isWordBoundary(text, it, camelHumps) } ?: 0

/** The word (or hump) at the offset, or the one that ends there. */
internal fun wordRangeAt(text: CharSequence, offset: Int, camelHumps: Boolean): TextRange {
  // Uses the char at the offset, else the one before it. In "val fooB|arBaz" with humps, at=8
  // gives 7..10 ("Bar"); without humps it gives 4..13.
  val at = if (offset < text.length && isWordChar(text[offset])) offset else if (offset > 0 && isWordChar(text[offset - 1])) offset - 1 else offset
  // At the end of the text with no word char before it, the result is an empty range.
  if (at >= text.length) return TextRange(at, at)
  return TextRange(prevWordBoundary(text, at + 1, camelHumps), nextWordBoundary(text, at, camelHumps))
}

/**
 * Copies the whole document text on each access.
 */
private val MutableEditor.chars: CharSequence get() = document.text.toString()

private fun MutableEditor.select(range: TextRange) {
  // Replaces all carets with one that ends at range.end and selects the range.
  carets = listOf(Caret(CaretPosition(range.end), range.start, range.end))
}

private fun MutableEditor.moveTo(offset: Int, withSelection: Boolean) {
  if (withSelection) carets = listOf(currentCaret.moveWithSelection(offset.toLong())) else moveCaret(offset.toLong())
}

fun deleteWordBackward(editor: MutableEditor, camelHumps: Boolean) {
  val caret = editor.currentCaret
  // With a selection only the selected text is removed, whatever the word boundaries are.
  if (caret.hasSelection) return editor.deleteRange(caret.selection)
  val offset = caret.offset.toInt()
  editor.deleteRange(TextRange(prevWordBoundary(editor.chars, offset, camelHumps), offset))
}

fun deleteWordForward(editor: MutableEditor, camelHumps: Boolean) {
  val caret = editor.currentCaret
  if (caret.hasSelection) return editor.deleteRange(caret.selection)
  val offset = caret.offset.toInt()
  editor.deleteRange(TextRange(offset, nextWordBoundary(editor.chars, offset, camelHumps)))
}

fun moveToNextWord(editor: MutableEditor, camelHumps: Boolean, withSelection: Boolean) =
  editor.moveTo(nextWordBoundary(editor.chars, editor.currentCaret.offset.toInt(), camelHumps), withSelection)

fun moveToPrevWord(editor: MutableEditor, camelHumps: Boolean, withSelection: Boolean) =
  editor.moveTo(prevWordBoundary(editor.chars, editor.currentCaret.offset.toInt(), camelHumps), withSelection)

fun selectWord(editor: MutableEditor, camelHumps: Boolean) =
  editor.select(wordRangeAt(editor.chars, editor.currentCaret.offset.toInt(), camelHumps))

/** Selections that expanding went through, so that shrinking walks them back. */
private val expansions = WeakHashMap<MutableEditor, ArrayDeque<TextRange>>()

/**
 * The containment test is inclusive, so a range contains itself; callers also check != to get
 * strictly larger ranges.
 */
private operator fun TextRange.contains(other: TextRange) = start <= other.start && other.end <= end

/** The ranges expanding can reach from [selection]: the hump, the word, then the syntax nodes around it. */
private fun expansionSteps(editor: MutableEditor, selection: TextRange, camelHumps: Boolean): List<TextRange> {
  val text = editor.chars
  val steps = mutableListOf<TextRange>()
  // Both word ranges are taken at the selection start. With humps on, the hump is the smaller
  // candidate, so it is reached first.
  if (camelHumps) steps += wordRangeAt(text, selection.start.toInt(), true)
  steps += wordRangeAt(text, selection.start.toInt(), false)
  var node: SyntaxNode = documentAST(editor.document, editor.language).root()
  // Walks down to the deepest non-whitespace node that covers the whole selection, taking the
  // first matching child at each level.
  while (true) node = node.children().firstOrNull { it.startOffset <= selection.start && selection.end <= it.endOffset && it.type != TokenType.WHITE_SPACE } ?: break
  for (ancestor in node.ancestors()) {
    val children = ancestor.children().toList()
    // The inside of a bracketed node comes before the whole node.
    if (children.size > 2) {
      // The first and last child are treated as delimiters. For a block "{ g(x) }", the children
      // between them, whitespace dropped, give "g(x)" as a step before the whole block.
      val inner = children.subList(1, children.size - 1).filter { it.type != TokenType.WHITE_SPACE }
      if (inner.isNotEmpty()) steps += TextRange(inner.first().startOffset, inner.last().endOffset)
    }
    steps += TextRange(ancestor.startOffset, ancestor.endOffset)
  }
  // Only strict supersets of the selection remain; they come in no size order.
  return steps.filter { selection in it && it != selection }
}

fun expandSelection(editor: MutableEditor, camelHumps: Boolean) {
  val selection = editor.currentCaret.selection
  // The shortest strict superset wins. When there is none, nothing changes and no history is
  // pushed.
  val next = expansionSteps(editor, selection, camelHumps).minByOrNull { it.length } ?: return
  // Pushes the old selection before moving, so shrinking can return to it. The WeakHashMap lets an
  // editor's stack go once the editor is no longer referenced elsewhere.
  expansions.getOrPut(editor) { ArrayDeque() }.addLast(selection)
  editor.select(next)
}

fun shrinkSelection(editor: MutableEditor, camelHumps: Boolean) {
  val selection = editor.currentCaret.selection
  val history = expansions[editor] ?: ArrayDeque()
  // Discards entries that are not strictly inside the current selection, such as those left from
  // an earlier selection elsewhere.
  while (history.isNotEmpty() && !(history.last() in selection && history.last() != selection)) history.removeLast()
  val previous = history.removeLastOrNull()
    // Without a history, the largest step from the selection's start that lies inside it.
    ?: expansionSteps(editor, TextRange(selection.start, selection.start), camelHumps).filter { it in selection && it != selection }.maxByOrNull { it.length }
    ?: return
  // Selects a popped history entry, or else the largest candidate that lies strictly inside the
  // selection.
  editor.select(previous)
}
