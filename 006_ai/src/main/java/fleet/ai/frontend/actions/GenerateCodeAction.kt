/*
 * Builds the generate-code action for the last focused editor, deciding on each evaluation between
 * a rewrite of the primary selection and plain generation. The dynamic block sets the name and
 * attaches a callback only for writable documents. The callback first checks the login state, then
 * runs a saga that fetches the cloud configuration. It then either shows an auth error dialog or
 * toggles the prompt interline through changeAsync.
 */
package fleet.ai.frontend.actions

import andel.text.isNotEmpty
import fleet.ai.common.prompts.actionModelId
import fleet.ai.frontend.AiActions
import fleet.ai.frontend.aiActionPresentation
import fleet.ai.frontend.api.Result
import fleet.ai.frontend.api.cloud.AiCloudAuthenticationStatus
import fleet.ai.frontend.api.cloud.obtainGrazieCloudConfiguration
import fleet.ai.frontend.api.cloud.toError
import fleet.ai.frontend.auth.showAiAuthErrorDialog
import fleet.ai.frontend.editor.togglePromptInterline
import fleet.common.ai.aiIsLoggedIn
import fleet.frontend.actions.FleetDataKeys
import fleet.frontend.editor.multiCaret
import fleet.kernel.plugins.PluginScope
import fleet.kernel.saga
import elnovia.model.Action
import elnovia.model.buildAction

fun generateCodeAction(pluginScope: PluginScope): Action {
  return buildAction(AiActions.GenerateCode.trigger, AiActions.GenerateCode.altName) {
    val editorReq = required(FleetDataKeys.lastEditorEntity)

    dynamic {
      val editor = getValue(editorReq)
      val selection = editor.multiCaret.primaryCaret.selection
      // A non-empty selection that fits the model is rewritten instead of generating new code
      val isRewrite = selection.isNotEmpty() && !isTooLongApprox(selection, actionModelId)
      if (isRewrite) {
        name = AiActions.GenerateCode.name
      }

      if (!editor.document.writable) {
        // Returning here skips both the presentation and the callback, so a read-only editor shows
        // the renamed entry with nothing to run.
        name += " (Read only)"
        return@dynamic
      }

      aiActionPresentation()

      callback {
        if (!aiIsLoggedIn()) {
          // When toError yields null, no dialog is shown and the action simply ends.
          toError(AiCloudAuthenticationStatus.NoAuthentication)?.let {
            pluginScope.changeAsync { showAiAuthErrorDialog(it) }
          }
          return@callback
        }
        pluginScope.saga {
          val configuration = obtainGrazieCloudConfiguration()
          if (configuration is Result.Error) {
            pluginScope.changeAsync { showAiAuthErrorDialog(configuration.error) }
          }
          else {
            pluginScope.changeAsync {
              // Selection and isRewrite come from the dynamic evaluation, not from the moment of
              // the click, so a rewrite replaces the text up to the selection end captured then.
              togglePromptInterline(pluginScope,
                                    editor,
                                    if (isRewrite) selection else null,
                                    replacementEndOffset = if (isRewrite) selection.end else null)
            }
          }
        }
      }
    }
  }
}
