/*
 * Builds the "Cancel Ask AI" action, bound to the common Cancel trigger. Its callback logs the
 * close and deletes the AI input overlay entity.
 */
package fleet.ai.frontend.terminal

import fleet.ai.frontend.aiActionPresentation
import fleet.ai.frontend.api.internal.AiReports
import fleet.kernel.deprecatedUid
import fleet.kernel.plugins.PluginScope
import elnovia.model.ActionBuilder
import elnovia.model.CommonTrigger
import elnovia.model.Presenter

class CancelAskAiAction(private val aiInput: AIInputOverlayEntity, private val pluginScope: PluginScope) : (ActionBuilder) -> Presenter {
  override fun invoke(actionBuilder: ActionBuilder): Presenter {
    aiActionPresentation(actionBuilder, "Cancel Ask AI")
    actionBuilder.shortcut(CommonTrigger.Cancel)
    return actionBuilder.callback {
      AiReports.TerminalHelp.logClose(aiInput.outputHolder.deprecatedUid())
      // The deletion runs asynchronously in the plugin scope. Once the entity is gone,
      // askAiAndRestoreInput skips restoring the input and icon.
      pluginScope.changeAsync {
        delete(aiInput)
      }
    }
  }
}
