/*
 * Wraps a content block in a hoverable box with a rounded background and inner padding.
 */
package fleet.ai.frontend.view

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import elnovia.ElnoviaContext

@Composable
private fun BoxScope.ThreadBoxContent(
  bgColor: Color,
  block: @Composable ElnoviaContext.() -> Unit,
) {
  // The background comes before the padding in the chain, so the color fills the padded area too,
  // while the content is inset by 12dp horizontally and 8dp vertically.
  Box(
    hoverableModifier()
      .background(bgColor, shape = RoundedCornerShape(4.dp))
      .padding(start = 12.dp, end = 12.dp, top = 8.dp, bottom = 8.dp)
  ) {
    block()
  }
}
