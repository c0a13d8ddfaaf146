/*
 * Forwards indexed strings from a flow into a terminal as input, running a callback before the
 * first one.
 */
package fleet.ai.frontend.terminal

import fleet.frontend.run.impl.terminal.TerminalContext

import kotlinx.coroutines.flow.FlowCollector

internal class TerminalOutputCollector<T>(
  private val onFirst: suspend () -> Unit,
  private val context: TerminalContext,
) : FlowCollector<IndexedValue<String>> {

  override suspend fun emit(value: IndexedValue<String>) {
    val (idx, data) = value
    if (idx == 0) onFirst()
    // Drops carriage returns and turns newlines into "; ", so "a\r\nb" becomes "a; b"; only items
    // after the first get a blank line.
    val preparedInput = data.replace("\r", "").replace("\n", "; ")
    context.sendInput(preparedInput, insertBlankLine = idx > 0)
  }
}
