/*
 * Builds the generate-documentation action and its run logic. The action gets a presentation and
 * callback only when the editor has text and a declaration can be found from the caret. Running it
 * starts a saga bound to the editor that fetches the cloud configuration. On success it executes
 * the block from generateDocumentationRunBlock inside withActiveGrazieConfiguration; on failure it
 * shows the auth error dialog inside a change.
 */
package fleet.ai.frontend.actions

import fleet.ai.frontend.AiActions
import fleet.ai.frontend.aiActionPresentation
import fleet.ai.frontend.api.Result
import fleet.ai.frontend.api.cloud.obtainGrazieCloudConfiguration
import fleet.ai.frontend.api.cloud.withActiveGrazieConfiguration
import fleet.ai.frontend.auth.showAiAuthErrorDialog
import fleet.ai.frontend.editor.DocumentationCommentHandler
import fleet.ai.frontend.editor.findDeclarationUnderCaret
import fleet.ai.frontend.editor.findDocumentationCommentHandler
import fleet.ai.frontend.editor.findDocumentationCommentUnderCaret
import fleet.ast.NodeWithAspect
import fleet.common.document.EditorEntity
import fleet.frontend.actions.FleetDataKeys
import fleet.frontend.lang.PresentableNodeAspect
import fleet.kernel.change
import fleet.kernel.plugins.PluginScope
import fleet.kernel.saga
import elnovia.model.Action
import elnovia.model.buildAction

fun generateDocumentationAction(pluginScope: PluginScope): Action =
  buildAction(
    AiActions.GenerateDocumentation.trigger,
    AiActions.GenerateDocumentation.name
  ) {
    val editorEntityReq = required(FleetDataKeys.lastEditorEntity)
    dynamic {
      val editor = getValue(editorEntityReq)

      // When not applicable, nothing is set, so the action has no callback.
      if (isGenerateDocumentationActionApplicable(editor)) {
        aiActionPresentation()
        callback {
          generateDocumentationActionRun(pluginScope, editor)
        }
      }
    }
  }

fun generateDocumentationActionRun(pluginScope: PluginScope, editor: EditorEntity) {
  pluginScope.saga(editor) {
    when (val configuration = obtainGrazieCloudConfiguration()) {
      is Result.Ok -> {
        val activeConfiguration = configuration.value
        withActiveGrazieConfiguration(
          activeConfiguration = activeConfiguration,
          block = generateDocumentationRunBlock(
            editor,
            activeConfiguration,
            pluginScope
          )
        )
      }
      is Result.Error -> {
        // The error dialog is shown inside a change transaction, unlike the Ok branch.
        change { showAiAuthErrorDialog(configuration.error) }
      }
    }
  }
}

/**
 * Short-circuits: empty text skips the handler lookup, and a missing handler or missing
 * declaration both give false.
 */
fun isGenerateDocumentationActionApplicable(editor: EditorEntity): Boolean =
  !editor.isEmptyText() &&
  editor.findDocumentationCommentHandler()?.let { documentationCommentHandler ->
    editor.findDeclaration(documentationCommentHandler)
  } != null

internal fun EditorEntity.findDeclaration(
  docCommentHandler: DocumentationCommentHandler
): NodeWithAspect<PresentableNodeAspect>? {
  // A doc comment under the caret is mapped to its declaration first; if there is no comment, or
  // the handler finds no declaration for it, the elvis falls back to the declaration under the
  // caret.
  return findDocumentationCommentUnderCaret(docCommentHandler)?.let(
    docCommentHandler::findDeclarationForDocumentationComment)
         ?: findDeclarationUnderCaret()
}
