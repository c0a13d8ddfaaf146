// Stand-in for the host's editor config: the indent of a document, from its own lines (tabs, or the most frequent
// space step), four spaces when they tell nothing.
package fleet.frontend.editor.editorconfig

import andel.text.Text
import fleet.api.FileAddress
import fleet.common.document.DocumentEntity

enum class IndentStyle { Tab, Space }

data class GuessedIndent(val indentSize: Int, val indentStyle: IndentStyle) {
  val indentString: String get() = if (indentStyle == IndentStyle.Tab) "\t" else " ".repeat(indentSize)
}

object IndentAutoDetection {
  /** How often each indent step appears in a text: tab-indented lines, and space steps by size. */
  class IndentCounters(val count: Int, val tabIndentCount: Int, val frequentSpaceIndentsCount: Map<Long, Int>) {
    val mostFrequentSpaceIndent: Long? get() = frequentSpaceIndentsCount.maxByOrNull { it.value }?.key
  }

  fun interface GuessStrategy {
    fun guess(counter: IndentCounters, smallFragment: Boolean): GuessedIndent?
  }

  /** The strategy's guess from the indents of the text's lines. */
  fun guessIndent(strategy: GuessStrategy, text: Text): GuessedIndent? {
    val lines = text.toString().lines().filter { it.isNotBlank() }
    val indents = lines.map { it.takeWhile { c -> c == ' ' || c == '\t' } }
    val steps = indents.map { it.length.toLong() }.zipWithNext { a, b -> b - a }.filter { it > 0 }
    val counters = IndentCounters(lines.size, indents.count { it.startsWith("\t") }, steps.groupingBy { it }.eachCount())
    return strategy.guess(counters, lines.size < 10)
  }
}

/** The indent settings of a document. */
class EditorConfig(private val indent: GuessedIndent) {
  fun makeIndent(file: FileAddress?): String = indent.indentString
}

suspend fun getOrCreateEditorConfig(document: DocumentEntity): EditorConfig =
  EditorConfig(IndentAutoDetection.guessIndent({ counter, _ ->
    when {
      counter.tabIndentCount > counter.count / 2 && counter.tabIndentCount > 0 -> GuessedIndent(1, IndentStyle.Tab)
      else -> GuessedIndent(counter.mostFrequentSpaceIndent?.toInt() ?: 4, IndentStyle.Space)
    }
  }, document.text) ?: GuessedIndent(4, IndentStyle.Space))
