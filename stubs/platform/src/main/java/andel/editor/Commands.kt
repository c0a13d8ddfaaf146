// Stand-in for the host's editor commands: edits of a kind, grouped for undo, with caret moves and scrolling.
package andel.editor

import andel.operation.Operation
import andel.text.TextRange
import andel.undo.UndoGroupKey
import andel.undo.UndoScope

enum class EditorCommandType { TYPING, EDIT, NAVIGATION, GENERATED_EDIT }

enum class EditorScrollKind { None, Center, Top, Visible }

/** Scrolls so that [from]..[to] shows as the kinds ask. */
data class EditorScrollCommand(val from: Int, val to: Int, val horizontal: EditorScrollKind, val vertical: EditorScrollKind, val animate: Boolean, val id: Long)

/** The last scroll asked of each editor. */
private val scrolls = java.util.WeakHashMap<MutableEditor, EditorScrollCommand>()

fun MutableEditor.scrollEditorTo(command: EditorScrollCommand) {
  synchronized(scrolls) { scrolls[this] = command }
}

fun MutableEditor.lastScroll(): EditorScrollCommand? = synchronized(scrolls) { scrolls[this] }

/** Runs [body] as a command of [type]; the edits of one undo group form one history place. */
fun MutableEditor.runCommand(type: EditorCommandType, undo: UndoGroupKey?, body: (UndoScope) -> Unit) {
  if (this is TransientEditor && (undo == null || lastUndoGroup[this] != undo.groupId)) addHistoryPlace()
  if (undo != null && this is TransientEditor) lastUndoGroup[this] = undo.groupId
  body(UndoScope(undo))
}

private val lastUndoGroup = java.util.WeakHashMap<TransientEditor, String>()

fun MutableEditor.setCaretAtOffset(offset: Int) {
  carets = listOf(Caret(CaretPosition(offset.toLong())))
}

/** Inserts the texts at the carets, which move after them. */
fun MutableEditor.insertBeforeCarets(texts: Map<Int, String>) {
  document.edit(insertAtCaretsOperation(texts))
}

/** The operation that inserts the texts at the carets. */
fun MutableEditor.insertAtCaretsOperation(texts: Map<Int, String>): Operation {
  val caret = carets.first()
  return Operation.insertAt(caret.offset, texts.values.joinToString(""), document.text.charCount)
}

fun Document.deleteRanges(ranges: List<TextRange>) {
  ranges.sortedByDescending { it.start }.forEach { replaceRange(it, "") }
}
