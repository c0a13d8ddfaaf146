/*
 * Lays out the license-choice column. An authenticated status first adds a 224 dp wide
 * authenticated block and an 8 dp gap. Every status then gets a second block of the same width,
 * another gap and the license check link.
 */
package fleet.ai.frontend.auth

import androidx.compose.runtime.Composable

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import fleet.authentication.JbaAuthenticationStatus
import fleet.authentication.jbaAuthenticationStatus

import elnovia.ui.withModifier

internal object ChooseLicenseColumnContent : @Composable (ColumnScope) -> Unit {
  @Composable override fun invoke(column: ColumnScope) {
    val status = jbaAuthenticationStatus()

    // The smart cast lets status go to ChooseLicenseAuthenticatedContent as the Authenticated
    // type. Any other status skips that block and its spacer.
    if (status is JbaAuthenticationStatus.Authenticated) {
      column.withModifier(Modifier.width(224.dp)) {
        ChooseLicenseAuthenticatedContent(status)
      }
      column.Spacer(Modifier.height(8.dp))
    }

    column.withModifier(Modifier.width(224.dp)) {
      ChooseLicenseSecondContent()
    }
    column.Spacer(Modifier.height(8.dp))
    column.checkLicenseLink()
  }
}
