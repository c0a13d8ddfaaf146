/*
 * Renders the AI terms-of-service panel as the body of a column. It shows a centered header, then
 * the agreement notice for the given region, then an authentication column that is passed the
 * waiting flag.
 */
package fleet.ai.frontend.auth

import androidx.compose.runtime.Composable

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import fleet.compose.theme.components.UiText
import fleet.compose.theme.keys.TextStyleKeys
import fleet.dock.connectors.region.Region
import fleet.frontend.LocalPluginScope

class TermsOfServiceContent(
  private val region: Region,
  private val waiting: Boolean
) : @Composable (ColumnScope) -> Unit {
  /**
   * Runs inside the caller's ColumnScope, so the outer Column nests within whatever column invokes
   * this object.
   */
  @Composable override fun invoke(scope: ColumnScope): Unit = with(scope) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
      UiText("JetBrains AI Terms of Service", style = TextStyleKeys.Header2SemiBold)
      Spacer(modifier = Modifier.height(24.dp))
      AiProAgreementNoticeText(region)
      Spacer(modifier = Modifier.height(24.dp))
      // The plugin scope is read from the composition local here, in composable context, and then
      // handed to the auth column as an explicit argument.
      val pluginScope = LocalPluginScope.current
      Column(horizontalAlignment = Alignment.CenterHorizontally) {
        TermsOfServiceAuthColumn(waiting, pluginScope = pluginScope)
      }
    }
  }
}
