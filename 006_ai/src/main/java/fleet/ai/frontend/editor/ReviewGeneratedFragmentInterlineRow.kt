/*
 * Lays out the review toolbar's buttons in order: an indent gap, then dismiss, then accept (only
 * for code generation), then regenerate and close, with 4 dp spacers between them. Each button is
 * wrapped with the default cursor modifier. Once the buttons are placed, the interline's height is
 * updated.
 */
package fleet.ai.frontend.editor

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import fleet.ai.frontend.api.internal.AiReports
import fleet.common.document.EditorEntity
import fleet.frontend.editor.components.EntityBasedInterline
import fleet.kernel.plugins.PluginScope
import fleet.util.UID

import elnovia.ui.withModifier

@androidx.compose.runtime.Composable
internal fun RowScope.ReviewGeneratedFragmentInterlineRow(
  generationParams: AiGenerationParams,
  defaultCursorModifier: Modifier,
  reporter: AiReports.AiEditorReporter,
  session: UID,
  pluginScope: PluginScope,
  codeGeneration: AiCodeGenerationEntity,
  editor: EditorEntity,
  reviewInterline: ReviewGeneratedFragmentInterlineEntity,
  interline: EntityBasedInterline,
  lineHeight: Dp,
) {
  // Shifts the buttons right by the generation's indent.
  IndentGap(generationParams.indent)

  withModifier(defaultCursorModifier) {
    ReviewInterlineDismissButton(reporter, session, pluginScope, codeGeneration)
  }

  Spacer(Modifier.width(4.dp))

  // Accept and its trailing spacer sit in one branch, so other params get no doubled gap.
  if (generationParams is AiGenerationParams.GenerateCode) {
    withModifier(defaultCursorModifier) {
      ReviewInterlineAcceptButton(reporter, session, pluginScope, codeGeneration, editor, reviewInterline)
    }

    Spacer(Modifier.width(4.dp))
  }

  withModifier(defaultCursorModifier) {
    ReviewInterlineRegenerateButton(reporter, session, pluginScope, codeGeneration, generationParams, reviewInterline)
  }

  Spacer(Modifier.width(4.dp))

  withModifier(defaultCursorModifier) {
    ReviewInterlineCloseButton(reporter, session, pluginScope, codeGeneration, reviewInterline)
  }

  // Runs on every composition of the row, with the line height passed through.
  updateInterlineHeight(pluginScope, interline, 146L, lineHeight)
}
