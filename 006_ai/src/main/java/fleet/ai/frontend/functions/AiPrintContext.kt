/*
 * Produces a plain-text report of the last focused window. It lists the tab shown in each
 * main-panel split and in the side and bottom panels, then every printContextDataKeys entry that
 * has a non-null value in the collected action context. The report is written to standard output
 * and also returned.
 */
package fleet.ai.frontend.functions

import fleet.frontend.layout.FleetWindowLayoutEntity
import fleet.frontend.layout.LayoutEntity
import fleet.frontend.layout.SplitPanelEntity
import fleet.frontend.layout.TabEntity
import fleet.frontend.layout.displayName
import fleet.frontend.layout.layout
import fleet.frontend.layout.lastFocusedWindow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Anything that isn't a TabEntity is shown as "<unknown>", but its focus state is still printed.
 */
private fun describe(layout: LayoutEntity): String =
  "${(layout as? TabEntity)?.displayName() ?: "<unknown>"} (focused: ${layout.isFocused()})"
/**
 * A hidden panel is reported as "invisible"; otherwise its active child's active layout is
 * described, or "<unknown>" if there is none.
 */
private fun describe(split: SplitPanelEntity): String {
  return when {
    !split.visible -> "invisible"
    else -> split.active.active?.let { describe(it) } ?: "<unknown>"
  }
}

suspend fun printContextImpl(): String = buildString {
  val lastFocusedWindow = lastFocusedWindow()

  //UI elements
  appendLine("UI elements:")
  appendLine("  Main panel: ")
  // The cast throws if the window's layout is not a FleetWindowLayoutEntity.
  val layout = lastFocusedWindow.layout() as FleetWindowLayoutEntity
  layout.mainPanel.splits.forEachIndexed { index, splitPanelEntity ->
    val splitPanel = splitPanelEntity.focusedChild
    // A split with no focused child prints the literal "null".
    appendLine("    Split $index: ${splitPanel?.let { describe(it) }}")
  }
  appendLine("  Left panel: ${describe(layout.leftPanel)}")
  appendLine("  Right panel: ${describe(layout.rightPanel)}")
  appendLine("  Bottom panel: ${describe(layout.bottomPanel)}")

  //context
  appendLine("contextData:")
  // The window is looked up again, and the action context is collected on the Main dispatcher.
  withContext(Dispatchers.Main) {
    val collector = lastFocusedWindow().actionContextCollector
    if (collector != null) {
      val actionContext = collector.collectActionContext(true)
      // Only the keys with a non-null value in the action context are printed, each as a
      // quoted "key": "value" line.
      printContextDataKeys()
        .filter { (k, _) -> actionContext.get(k) != null }
        .mapValues { (k, _) -> actionContext.get(k).toString() }
        .forEach { (k, v) -> appendLine("\"$k\": \"$v\"") }
    }
  }
}.also {
  println(it)
}
