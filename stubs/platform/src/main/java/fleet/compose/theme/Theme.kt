// Stand-in for the host's theme: the colours views draw with.
package fleet.compose.theme

import androidx.compose.ui.graphics.Color
import elnovia.ElnoviaContext

data class Theme(val background: Color = Color.White, val foreground: Color = Color.Black, val lineNumbers: Color = Color.Gray)

fun getTheme(context: ElnoviaContext): Theme = Theme()
