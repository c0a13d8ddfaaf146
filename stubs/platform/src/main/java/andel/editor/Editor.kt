// Stand-in for the host's editor: a document with anchors, carets and selections, typing and undo.
package andel.editor

import andel.operation.Operation
import andel.operation.Sticky
import andel.operation.apply
import andel.operation.transform
import andel.text.Text
import andel.text.TextRange

enum class AnchorLifetime { MUTATION, DOCUMENT }

class Anchor internal constructor(internal var offset: Long?, val sticky: Sticky, val lifetime: AnchorLifetime)

class Document(text: Text) {
  var text: Text = text
    private set
  private val anchors = mutableListOf<Anchor>()
  private val listeners = mutableListOf<(Operation.Step) -> Unit>()

  fun addListener(listener: (Operation.Step) -> Unit) {
    listeners += listener
  }

  fun edit(operation: Operation) {
    for (step in operation.steps) {
      text = step.apply(text)
      anchors.forEach { a -> a.offset = a.offset?.let { step.transform(it, a.sticky) } }
      listeners.forEach { it(step) }
    }
  }

  fun replaceRange(range: TextRange, text: String) =
    edit(Operation.replaceAt(range.start, this.text.toString().substring(range.start.toInt(), range.end.toInt()), text, this.text.charCount))

  fun createAnchor(offset: Long, lifetime: AnchorLifetime, sticky: Sticky): Anchor = Anchor(offset, sticky, lifetime).also { anchors += it }

  fun resolveAnchor(anchor: Anchor): Long? = anchor.offset
}

@JvmInline
value class CaretPosition(val offset: Long)

/** A caret at [position]; the selection runs from [selectionStart] to [selectionEnd] and is empty without one. */
data class Caret(val position: CaretPosition, val selectionStart: Long = position.offset, val selectionEnd: Long = position.offset) {
  val offset: Long get() = position.offset
  val caretId: Int get() = 0
  val selection: TextRange get() = TextRange(selectionStart, selectionEnd)
  val hasSelection: Boolean get() = selectionStart != selectionEnd

  @JvmName("hasSelectionOf")
  fun hasSelection(): Boolean = hasSelection
  /** The selection's fixed end, opposite the caret. */
  val anchor: Long get() = if (offset == selectionEnd) selectionStart else selectionEnd

  fun move(position: CaretPosition): Caret = Caret(position)

  fun moveWithSelection(offset: Long): Caret = Caret(CaretPosition(offset), minOf(anchor, offset), maxOf(anchor, offset))
}

class MultiCaret internal constructor(private val editor: Editor) {
  fun moveCarets(carets: List<Caret>) {
    editor.carets = carets
  }

  val carets: List<Caret> get() = editor.carets

  /** The first caret; the one actions of a single caret use. */
  val primaryCaret: Caret get() = carets.first()
}

@Suppress("EXTENSION_SHADOWED_BY_MEMBER")
val MultiCaret.primaryCaret: Caret get() = primaryCaret

val MutableEditor.primaryCaret: Caret get() = carets.first()

@Suppress("EXTENSION_SHADOWED_BY_MEMBER")
val MutableEditor.carets: List<Caret> get() = carets

/** Drops the given carets. */
fun MutableEditor.removeCarets(removed: List<Caret>) {
  carets = carets - removed.toSet()
}

interface MutableEditor {
  val document: Document
  val language: String
  var carets: List<Caret>
  val multiCaret: MultiCaret
  val currentCaret: Caret get() = carets.first()

  /** Runs [body] as a command of [type]; the edits of one undo group form one history place. */
  fun command(type: EditorCommandType, undo: andel.undo.UndoGroupKey?, body: (andel.undo.UndoScope) -> Unit) = runCommand(type, undo, body)

  fun scrollTo(command: EditorScrollCommand) = scrollEditorTo(command)
}

interface TransientEditor : MutableEditor {
  fun addHistoryPlace()
  fun commitEdits()
}

/** An editor over a document; carets follow the document's edits, and each history place can be undone. */
interface Editor : TransientEditor {
  fun undo(): Boolean
}

fun Editor(document: Document, language: String = "kotlin"): Editor = DocumentEditor(document, language)

class DocumentEditor(override val document: Document, override val language: String = "kotlin") : Editor {
  override var carets: List<Caret> = listOf(Caret(CaretPosition(0)))
  override val multiCaret = MultiCaret(this)
  private val history = ArrayDeque<Pair<Text, List<Caret>>>()

  init {
    document.addListener { step ->
      carets = carets.map { c ->
        // An insert at the caret stays after it; a selection does not grow at its ends.
        val start = step.transform(c.selectionStart, if (c.hasSelection) Sticky.RIGHT else Sticky.LEFT)
        val end = step.transform(c.selectionEnd, Sticky.LEFT)
        val atEnd = c.offset == c.selectionEnd
        Caret(CaretPosition(if (atEnd) end else start), minOf(start, end), maxOf(start, end))
      }
    }
  }

  override fun addHistoryPlace() {
    history.addLast(document.text to carets)
  }

  override fun commitEdits() {}

  override fun undo(): Boolean {
    val (text, savedCarets) = history.removeLastOrNull() ?: return false
    document.edit(Operation.replaceAt(0, document.text.toString(), text.toString(), document.text.charCount))
    carets = savedCarets
    return true
  }
}

fun MutableEditor.moveCaret(offset: Long) {
  carets = listOf(Caret(CaretPosition(offset)))
}

fun MutableEditor.moveCaretRelatively(delta: Int) = moveCaret((currentCaret.offset + delta).coerceIn(0L, document.text.charCount.toLong()))

fun MutableEditor.insert(offset: Long, text: String) = document.edit(Operation.insertAt(offset, text, document.text.charCount))

/** Types text at the caret: it replaces the selection, and the caret goes after it. */
fun MutableEditor.handleDefaultTyping(text: String) {
  val selection = currentCaret.selection
  val old = document.text.toString().substring(selection.start.toInt(), selection.end.toInt())
  document.edit(Operation.replaceAt(selection.start, old, text, document.text.charCount))
  moveCaret(selection.start + text.length)
}

fun MutableEditor.deleteBeforeCaret(count: Int) {
  val offset = currentCaret.offset
  val from = (offset - count).coerceAtLeast(0)
  document.edit(Operation.deleteAt(from, document.text.toString().substring(from.toInt(), offset.toInt()), document.text.charCount))
}

fun MutableEditor.deleteRange(range: TextRange) =
  document.edit(Operation.deleteAt(range.start, document.text.toString().substring(range.start.toInt(), range.end.toInt()), document.text.charCount))

/** Replaces the range of the document's text. */
@Suppress("EXTENSION_SHADOWED_BY_MEMBER")
fun Document.replaceRange(range: TextRange, text: String) = edit(Operation.replaceAt(range.start, this.text.toString().substring(range.start.toInt(), range.end.toInt()), text, this.text.charCount))

/** The text of the range. */
fun Text.substring(range: TextRange): String = toString().substring(range.start.toInt(), range.end.toInt())
