// Stand-in for the host's text styles.
package fleet.compose.theme.keys

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

object TextStyleKeys {
  val default = TextStyle(fontSize = 13.sp, color = Color.Black)
  val defaultSemiBold = default.copy(fontWeight = FontWeight.SemiBold)
}
