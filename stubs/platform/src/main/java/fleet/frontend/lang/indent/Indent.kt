// Stand-in for the host's indenter: a line's indent follows the line before it, one unit deeper after an opening brace.
package fleet.frontend.lang.indent

import andel.editor.Document
import andel.editor.TransientEditor
import andel.operation.Operation
import andel.text.textLines
import fleet.ast.AST

class Indenter(val unit: String = "    ")

fun Document.getIndenter(): Indenter? = Indenter()

/** The indent the line at [offset] wants, from the line above and the braces around it. */
fun desiredIndent(offset: Long, document: Document, ast: AST<*>?, indenter: Indenter, mode: Any?): String {
  val lines = document.text.view().textLines(false)
  val line = lines.atCharOffset(offset)
  val previous = generateSequence(line.prev()) { it.prev() }.firstOrNull { it.asCharSequence().isNotBlank() } ?: return ""
  val previousText = previous.asCharSequence().toString()
  var indent = previousText.takeWhile { it == ' ' || it == '\t' }
  val opens = previousText.trimEnd().lastOrNull()?.let { it in "{([" } ?: false
  if (opens) indent += indenter.unit
  val rest = document.text.toString().substring(offset.toInt(), line.toChar.toInt()).trimStart()
  if (rest.firstOrNull()?.let { it in "})]" } == true && indent.endsWith(indenter.unit)) indent = indent.dropLast(indenter.unit.length)
  return indent
}

/** Gives each line after the first in [from, to] the indent it wants. */
fun TransientEditor.indentLinesInRange(from: Long, to: Long) {
  val indenter = document.getIndenter()!!
  val first = document.text.view().textLines().atCharOffset(from).lineNumber
  val last = document.text.view().textLines().atCharOffset(to).lineNumber
  for (number in first + 1..last) {
    val line = document.text.view().textLines(false)[number]
    val text = line.asCharSequence().toString()
    val current = text.takeWhile { it == ' ' || it == '\t' }
    val wanted = desiredIndent(line.fromChar + current.length, document, null, indenter, null)
    if (current != wanted) document.edit(Operation.replaceAt(line.fromChar, current, wanted, document.text.charCount))
  }
}

fun makeIndent(size: Int): String = " ".repeat(size)
