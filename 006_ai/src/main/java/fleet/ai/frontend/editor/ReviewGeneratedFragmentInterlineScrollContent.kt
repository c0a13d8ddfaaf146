/*
 * Hosts the review toolbar row inside a clipped, vertically centred Row whose width follows the
 * scroll state's content width. The Row's modifier adds full height, padding, the review
 * navigation actions and a focus traversal scope. The buttons themselves come from
 * ReviewGeneratedFragmentInterlineRow, which receives every argument unchanged.
 */
package fleet.ai.frontend.editor

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import fleet.ai.frontend.api.internal.AiReports
import fleet.common.document.EditorEntity
import fleet.compose.foundation.focusTraversalScope
import fleet.frontend.editor.components.EntityBasedInterline
import fleet.kernel.plugins.PluginScope
import fleet.util.UID

import elnovia.ElnoviaContext
import elnovia.StateCell
import elnovia.ui.core.ScrollState

@androidx.compose.runtime.Composable
internal fun ElnoviaContext.ReviewGeneratedFragmentInterlineScrollContent(
  scrollState: StateCell<ScrollState>,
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
  val contentSize = read(scrollState).contentSize
  // When contentSize is null, no width is imposed.
  val widthModifier = if (contentSize != null) Modifier.width(contentSize.width) else Modifier

  // Width comes before padding, so the 2 dp horizontal padding is taken out of the content width:
  // for example, 300 dp leaves 296 dp for the buttons.
  val reviewToolbarModifier =
    widthModifier.fillMaxHeight()
      .padding(horizontal = 2.dp, vertical = 4.dp)
      .then(reviewNavigationActions())
      .focusTraversalScope()
  // clip = true hides buttons that overflow the fixed width.
  Row(reviewToolbarModifier, verticalAlignment = Alignment.CenterVertically, clip = true) {
    ReviewGeneratedFragmentInterlineRow(
      generationParams,
      defaultCursorModifier,
      reporter,
      session,
      pluginScope,
      codeGeneration,
      editor,
      reviewInterline,
      interline,
      lineHeight,
    )
  }
}
