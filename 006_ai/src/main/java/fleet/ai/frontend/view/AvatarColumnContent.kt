/*
 * Draws the header of a chat message in a column: the message owner's label, a 4dp gap, and then
 * the caller's content block.
 */
package fleet.ai.frontend.view

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fleet.compose.theme.ai.AiThemeKeys
import fleet.compose.theme.components.UiText
import fleet.compose.theme.keys.TextStyleKeys
import fleet.compose.theme.text.textSpec
import fleet.compose.theme.theme
import elnovia.ElnoviaContext
import elnovia.ui.components.ColumnContext

private class AvatarColumnContent(
  private val owner: ChatMessageOwner,
  private val block: @Composable ElnoviaContext.() -> Unit
) : @Composable (ColumnContext) -> Unit {

  @Composable
  override fun invoke(scope: ColumnContext) {
    with(scope) {
      Row {
        // Only Assistant gets the "Assistant" label and the aiIconText color; every other owner is
        // labelled "You" and uses the user icon text color.
        val (text, color) = if (owner == ChatMessageOwner.Assistant) "Assistant" to AiThemeKeys.aiIconText
        else "You" to AiThemeKeys.aiUserIconText

        // The label uses the default semibold style with its letter spacing widened to 0.4sp.
        UiText(
          text,
          textColor = theme[color],
          textStyle = textSpec(TextStyleKeys.defaultSemiBold).copy(letterSpacing = 0.4f.sp),
        )
      }
      Spacer(Modifier.height(4.dp))
      // The caller's content runs after the header and spacer, so it always sits below the owner
      // label.
      block()
    }
  }
}
