/*
 * Used as a BoxScope composable, it draws the icon for iconKey and replaces the icon's "icon"
 * color slot with fill.
 */
package fleet.ai.frontend.view

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import fleet.compose.theme.components.Icon
import elnovia.model.ThemeKey

private class AvatarIcon(
  private val iconKey: ThemeKey<String>,
  private val fill: Color,
) : @Composable (BoxScope) -> Unit {

  @Composable
  override fun invoke(scope: BoxScope) {
    with(scope) {
      Icon(
        key = iconKey,
        colorMap = mapOf("icon" to fill),
      )
    }
  }
}
