// Stand-in for the host's colour helpers.
package fleet.compose.theme.graphics

import androidx.compose.ui.graphics.Color

fun Color.applyAlpha(alpha: Float): Color = copy(alpha = this.alpha * alpha)
