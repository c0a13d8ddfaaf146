// Stand-in for the host's typing assists: handlers for typed chars, Enter and Backspace, tried in order before the default.
package fleet.frontend.editor.typing

import andel.editor.Editor
import andel.editor.TransientEditor
import andel.editor.deleteBeforeCaret
import andel.editor.deleteRange
import andel.editor.handleDefaultTyping
import fleet.common.settings.Settings
import fleet.common.settings.SettingsKey
import fleet.frontend.lang.indent.desiredIndent
import fleet.frontend.lang.indent.getIndenter
import fleet.kernel.plugins.ContributionScope
import java.util.concurrent.CopyOnWriteArrayList

enum class SelectionType { selection, noSelection }

enum class TypingKind { CHAR, ENTER, BACKSPACE }

class TypedEvent(val input: String)

enum class Propagation { STOP, CONTINUE }

/** The editor as a handler sees it, with the two answers a handler gives. */
class TypingHandlerScope(editor: TransientEditor) : TransientEditor by editor {
  val stopPropagation = Propagation.STOP
  val continuePropagation = Propagation.CONTINUE
}

fun interface TypingCondition {
  fun holds(): Boolean
}

class TypingAssist(
  val kind: TypingKind,
  val id: String,
  val inputFilter: String?,
  val selectionFilter: SelectionType?,
  val conditions: List<TypingCondition>,
  val handler: suspend TypingHandlerScope.(TypedEvent) -> Propagation,
)

class TypingAssistBuilder {
  var inputFilter: String? = null
  var selectionFilter: SelectionType? = null
  val onlyCaret = SelectionType.noSelection
  val onlySelection = SelectionType.selection
  private val conditions = mutableListOf<TypingCondition>()
  internal var handler: (suspend TypingHandlerScope.(TypedEvent) -> Propagation)? = null

  @JvmName("inputFilterOf")
  fun setInputFilter(chars: String) {
    inputFilter = chars
  }

  @JvmName("selectionFilterOf")
  fun setSelectionFilter(type: SelectionType) {
    selectionFilter = type
  }

  fun condition(vararg c: TypingCondition) {
    conditions += c
  }

  /** Holds when the setting's value is one of [values]. */
  fun equals(key: SettingsKey<String?>, values: Set<String?>) = TypingCondition { Settings.get(key) in values }

  fun or(vararg values: String?): Set<String?> = values.toSet()

  fun handler(body: suspend TypingHandlerScope.(TypedEvent) -> Propagation) {
    handler = body
  }

  internal fun build(kind: TypingKind, id: String) =
    TypingAssist(kind, id, inputFilter, selectionFilter, conditions.toList(), handler ?: error("typing assist $id has no handler"))
}

class TypingAssistsBuilder {
  val assists = mutableListOf<TypingAssist>()

  fun char(id: String, body: TypingAssistBuilder.() -> Unit) {
    assists += TypingAssistBuilder().apply(body).build(TypingKind.CHAR, id)
  }

  fun enter(id: String, body: TypingAssistBuilder.() -> Unit) {
    assists += TypingAssistBuilder().apply(body).build(TypingKind.ENTER, id)
  }

  fun backspace(id: String, body: TypingAssistBuilder.() -> Unit) {
    assists += TypingAssistBuilder().apply(body).build(TypingKind.BACKSPACE, id)
  }
}

/** The typing assists of each language, in the order they were registered. */
object TypingAssists {
  private val byLanguage = mutableMapOf<String, CopyOnWriteArrayList<TypingAssist>>()

  fun of(language: String): List<TypingAssist> = synchronized(byLanguage) { byLanguage[language]?.toList() ?: emptyList() }

  fun add(language: String, assists: List<TypingAssist>) = synchronized(byLanguage) {
    byLanguage.getOrPut(language) { CopyOnWriteArrayList() }.addAll(assists)
  }
}

fun ContributionScope.typingAssists(vararg languages: String, body: TypingAssistsBuilder.() -> Unit) {
  val assists = TypingAssistsBuilder().apply(body).assists
  languages.forEach { TypingAssists.add(it, assists) }
  assists.forEach { register("typing assist", "${it.id} [${languages.joinToString()}]", it) }
}

private suspend fun Editor.runAssists(kind: TypingKind, input: String): Boolean {
  val scope = TypingHandlerScope(this)
  for (assist in TypingAssists.of(language)) {
    if (assist.kind != kind) continue
    if (assist.inputFilter != null && input !in assist.inputFilter) continue
    val selectionType = if (currentCaret.hasSelection) SelectionType.selection else SelectionType.noSelection
    if (assist.selectionFilter != null && assist.selectionFilter != selectionType) continue
    if (!assist.conditions.all { it.holds() }) continue
    if (scope.(assist.handler)(TypedEvent(input)) == Propagation.STOP) return true
  }
  return false
}

/** The user types [input] (one char) in the editor. */
suspend fun Editor.typeChar(input: String) {
  addHistoryPlace()
  if (!runAssists(TypingKind.CHAR, input)) handleDefaultTyping(input)
}

/** The default Enter: a line break, then the indent the new line wants. */
fun TransientEditor.defaultEnter() {
  handleDefaultTyping("\n")
  val indent = desiredIndent(currentCaret.offset, document, null, document.getIndenter()!!, null)
  handleDefaultTyping(indent)
}

suspend fun Editor.pressEnter() {
  addHistoryPlace()
  if (!runAssists(TypingKind.ENTER, "\n")) defaultEnter()
}

suspend fun Editor.pressBackspace() {
  addHistoryPlace()
  if (runAssists(TypingKind.BACKSPACE, "")) return
  if (currentCaret.hasSelection) deleteRange(currentCaret.selection) else deleteBeforeCaret(1)
}
