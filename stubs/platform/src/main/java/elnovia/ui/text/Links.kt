// Stand-in for the host's links: text that runs a handler when clicked.
package elnovia.ui.text

import androidx.compose.foundation.clickable
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextDecoration
import elnovia.ui.events.HandlerScope
import fleet.compose.theme.components.rememberHandlerScope
import fleet.compose.theme.keys.TextStyleKeys
import fleet.compose.theme.keys.ThemeKeys

@Composable
fun Link(text: String, textStyle: TextStyle = TextStyleKeys.default, onClick: HandlerScope.() -> Unit) {
  val handler = rememberHandlerScope()
  BasicText(text, Modifier.clickable { handler().onClick() }, textStyle.copy(color = ThemeKeys.textAi.default, textDecoration = TextDecoration.Underline))
}

/** A link; an [external] one says so with an arrow. */
@Composable
fun AiLink(text: String, textStyle: TextStyle = TextStyleKeys.default, external: Boolean = false, onClick: HandlerScope.() -> Unit) =
  Link(if (external) "$text ↗" else text, textStyle, onClick)
