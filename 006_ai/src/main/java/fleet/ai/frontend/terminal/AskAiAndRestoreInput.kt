/*
 * Sends the text typed in the terminal overlay to the terminal AI, then restores the overlay
 * afterwards. The restore runs whether the request finishes or throws.
 */
package fleet.ai.frontend.terminal

import com.jetbrains.rhizomedb.exists
import fleet.ai.frontend.api.cloud.GrazieCloudConfiguration
import fleet.frontend.icons.IconKeys
import fleet.frontend.run.impl.terminal.TerminalContext
import fleet.frontend.run.impl.terminal.view.TerminalOverlayInputState
import fleet.kernel.change
import fleet.kernel.plugins.PluginScope
import elnovia.StateCell
import elnovia.model.ThemeKey
import elnovia.readNonReactive

internal suspend fun askAiAndRestoreInput(
  pluginScope: PluginScope,
  config: GrazieCloudConfiguration,
  inputState: StateCell<TerminalOverlayInputState>,
  terminalContext: TerminalContext,
  aiInput: AIInputOverlayEntity,
  icon: StateCell<ThemeKey<String>>,
) {
  try {
    // The text is read once, without subscribing to the cell. The trailing lambda deletes the
    // overlay entity inside a database change when askTerminalAI calls it.
    askTerminalAI(pluginScope, config, inputState.readNonReactive().text, terminalContext) {
      change {
        delete(aiInput)
      }
    }
  }
  finally {
    // Restore the input only if the overlay has not been removed meanwhile
    if (aiInput.exists()) {
      inputState.update {
        it.setWritable(true)
      }
      icon.update {
        IconKeys.Ai.assistant
      }
    }
    // This sits outside the existence check, so the terminal context becomes mutable again even if
    // the overlay was deleted.
    terminalContext.setImmutable(false)
  }
}
