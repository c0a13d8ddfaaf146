// Stand-in for the host's keymap: the keys bound to a trigger, as the UI shows them.
package elnovia.ui.components

import elnovia.model.CommonTrigger
import elnovia.model.Trigger

object Keymap {
  private val bindings = java.util.concurrent.ConcurrentHashMap<String, String>(
    mapOf(
      CommonTrigger.Confirm.id to "Enter", CommonTrigger.Cancel.id to "Escape", CommonTrigger.ArrowLeft.id to "Left", CommonTrigger.ArrowRight.id to "Right",
      // The default keys of the terminal's AI actions.
      "ai/terminal-ask-ai" to "Ctrl+I", "ai/terminal-fix-command" to "Ctrl+Shift+I",
    ),
  )

  fun bind(trigger: Trigger, keys: String) {
    bindings[trigger.id] = keys
  }

  fun keys(trigger: Trigger): String? = bindings[trigger.id]
}

/** The keys bound to the trigger; null when none are. */
fun triggerToShortcut(trigger: Trigger): String? = Keymap.keys(trigger)

/** Key caps: each key in a box. */
@androidx.compose.runtime.Composable
fun ShortcutView(keys: List<String>) = androidx.compose.foundation.layout.Row {
  keys.forEach { fleet.compose.theme.components.UiText(" $it ", style = fleet.compose.theme.keys.TextStyleKeys.code) }
}
