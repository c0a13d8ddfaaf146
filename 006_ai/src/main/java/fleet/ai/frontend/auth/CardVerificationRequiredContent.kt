/*
 * Shows the notice for a user whose plan is activated but not yet in effect: a heading, an
 * explanatory paragraph, a 20dp gap and a row holding the support action built for that user.
 */
package fleet.ai.frontend.auth

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import fleet.authentication.JbaUser
import fleet.compose.theme.components.UiText
import fleet.compose.theme.components.buildThemedAnnotatedString
import fleet.compose.theme.keys.TextStyleKeys
import fleet.compose.theme.text.NoriaParagraphStyle

@Composable
private fun CardVerificationRequiredContent(
  user: JbaUser
) {
  UiText(
    text = "Card Verification Required",
    style = TextStyleKeys.header2SemiBold
  )

  UiText(
    text = buildThemedAnnotatedString {
      // The trailing blank lines add space below the paragraph before the fixed spacer.
      append("You’ve activated your plan but it won’t take effect until you verify your payment details in JetBrains Account.\n\n")
    },
    style = TextStyleKeys.defaultMultiline,
    paragraphStyle = NoriaParagraphStyle.multiline,
  )

  Spacer(Modifier.height(20.dp))

  Row {
    // The extra () invokes the value returned by CardVerificationSupportAction, so whatever it
    // emits lands inside this Row.
    CardVerificationSupportAction(user)()
  }
}
