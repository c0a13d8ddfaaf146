// Stand-in for the host's text styles.
package fleet.compose.theme.keys

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

object TextStyleKeys {
  val default = TextStyle(fontSize = 13.sp, color = Color.Black)
  val defaultSemiBold = default.copy(fontWeight = FontWeight.SemiBold)
  val defaultMultiline = default.copy(lineHeight = 18.sp)
  val medium = default.copy(fontWeight = FontWeight.Medium)
  val code = default.copy(fontFamily = FontFamily.Monospace)
  val editorView = code
  val editorGutterLineNumber = code.copy(color = Color.Gray)
  val editorGutterViewportLineNumber = code.copy(color = Color.DarkGray)
  val header2SemiBold = default.copy(fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
  @get:JvmName("getHeader2SemiBoldCapital") val Header2SemiBold = header2SemiBold
  val header3SemiBold = default.copy(fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
}
