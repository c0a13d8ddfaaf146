/*
 * Builds a heading: a welcome phrase and then the product name in the AI text color, both in the
 * semibold header style, followed by an inline content slot.
 */
package fleet.ai.frontend.auth

import androidx.compose.foundation.text.appendInlineContent

import fleet.compose.theme.components.ThemedAnnotatedStringBuilder
import fleet.compose.theme.keys.TextStyleKeys
import fleet.compose.theme.keys.ThemeKeys

import elnovia.model.Theme

class ChooseLicenseTextBuilder(
    private val theme: Theme,
    private val aiIconTag: String,
) : (ThemedAnnotatedStringBuilder) -> Unit {
    override fun invoke(scope: ThemedAnnotatedStringBuilder) {
        scope.text("Welcome to", TextStyleKeys.header2SemiBold)
        scope.text(" JetBrains AI", TextStyleKeys.header2SemiBold, textColor = theme.get(ThemeKeys.textAi))
        // The tag only reserves a slot, and the text that shows this string must supply content
        // under the same tag.
        scope.builder.appendInlineContent(aiIconTag)
    }
}
