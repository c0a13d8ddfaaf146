/*
 * Draws the assistant icon as inline content inside annotated text. It is padded 4 dp at the start
 * and 1 dp at the bottom so it sits beside the glyphs.
 */
package fleet.ai.frontend.auth

import androidx.compose.runtime.Composable

import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import fleet.compose.theme.components.Icon
import fleet.frontend.icons.IconKeys

import elnovia.ElnoviaContext

internal object ChooseLicenseInlineContent : @Composable (ElnoviaContext, String) -> Unit {
  @Composable override fun invoke(inlineContentElement: ElnoviaContext, tag: String) {
    inlineContentElement.Icon(
      iconKey = IconKeys.Ai.assistant,
      modifier = Modifier.padding(start = 4.dp, bottom = 1.dp)
    )
  }
}
