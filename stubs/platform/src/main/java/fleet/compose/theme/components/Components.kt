// Stand-in for the host's themed components.
package fleet.compose.theme.components

import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.height
import androidx.compose.ui.unit.dp
import fleet.compose.theme.keys.TextStyleKeys
import androidx.compose.ui.unit.sp
import elnovia.ElnoviaContext
import kotlinx.coroutines.delay

/** A thin line across. */
@Composable
fun HorizontalSeparator(modifier: androidx.compose.ui.Modifier = androidx.compose.ui.Modifier) =
  androidx.compose.foundation.layout.Box(modifier.then(androidx.compose.ui.Modifier.height(1.dp)).background(Color.LightGray))

@Composable
fun ElnoviaContext.UiText(text: String, color: Color = Color.Unspecified, style: TextStyle = TextStyleKeys.default) =
  BasicText(text, style = style.copy(color = if (color == Color.Unspecified) style.color else color))

/** Shows the content only after a short delay, so that quick states do not flash. */
@Composable
fun ElnoviaContext.Delayed(delayMillis: Long = 300, content: @Composable ElnoviaContext.() -> Unit) {
  var shown by remember { mutableStateOf(delayMillis <= 0) }
  LaunchedEffect(Unit) {
    delay(delayMillis)
    shown = true
  }
  if (shown) content()
}

@Composable
fun ElnoviaContext.UiText(text: androidx.compose.ui.text.AnnotatedString, color: Color = Color.Unspecified, style: TextStyle = TextStyleKeys.default) =
  BasicText(text, style = style.copy(color = if (color == Color.Unspecified) style.color else color))
