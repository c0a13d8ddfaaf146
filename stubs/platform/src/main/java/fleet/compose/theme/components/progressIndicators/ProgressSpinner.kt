// Stand-in for the host's progress spinner: an ellipsis.
package fleet.compose.theme.components.progressIndicators

import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import fleet.compose.theme.keys.TextStyleKeys
import fleet.compose.theme.keys.ThemeKeys

@Composable
fun ProgressSpinner(color: Color = ThemeKeys.textSecondary.default) = BasicText("…", style = TextStyleKeys.default.copy(color = color))
