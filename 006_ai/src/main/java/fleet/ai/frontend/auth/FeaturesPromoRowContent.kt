/*
 * Draws one promo row: the assistant code icon, a 6 dp gap and a fixed line of text about
 * generating code and documentation, placed in that order within the given RowScope.
 */
package fleet.ai.frontend.auth

import androidx.compose.runtime.Composable

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import fleet.compose.theme.components.Icon
import fleet.compose.theme.components.UiText
import fleet.frontend.icons.IconKeys

internal object FeaturesPromoRowContent : @Composable (RowScope) -> Unit {
  @Composable override fun invoke(row: RowScope) {
    row.Icon(iconKey = IconKeys.Ai.code)
    row.Spacer(modifier = Modifier.width(6.dp))
    row.UiText(text = "Generate code and documentation")
  }
}
