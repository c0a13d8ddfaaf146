/*
 * Defines a themed-text builder for a sentence about linking a card, whose middle words are an
 * external URL link styled through aiLink.
 */
package fleet.ai.frontend.auth

import androidx.compose.ui.text.LinkAnnotation
import fleet.compose.theme.components.ThemedAnnotatedStringBuilder

internal val CardVerificationLinkText: ThemedAnnotatedStringBuilder.() -> Unit = {
  text("To ensure subscription compliance, please ")
  aiLink(
    "link your card",
    link = LinkAnnotation.Url("https://account.example/licenses/tokens"),
  )
  text(". We will not charge you during or after the trial.")
}
