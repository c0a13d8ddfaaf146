/*
 * Composes an assistant screen inside AiScreen: a themed header, then a features promo, then a
 * centred column of buttons. The header title comes from AssistantLoggedOutTitle, with the
 * assistant icon available inline through a tag-keyed content map. The column puts the log-in
 * button, told whether login is in progress, above a second button held to 32 dp height.
 */
package fleet.ai.frontend.auth

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fleet.compose.theme.components.Icon
import fleet.compose.theme.components.inlineContentElement
import fleet.compose.theme.components.buildThemedAnnotatedString
import fleet.compose.theme.components.UiText
import fleet.compose.theme.keys.TextStyleKeys
import fleet.compose.theme.LocalTheme
import fleet.compose.theme.text.NoriaParagraphStyle
import fleet.frontend.icons.IconKeys
import elnovia.ElnoviaContext
import elnovia.ui.withModifier

@androidx.compose.runtime.Composable
internal fun ElnoviaContext.AssistantLoggedOutScreen() {
  AiScreen {
    val theme = LocalTheme.current
    // The same tag string keys the inline-content map and is handed to the title builder, so both
    // must use this exact value.
    val aiIconTag = "[aiIconTag]"
    val inlineContent = mapOf(
      inlineContentElement(aiIconTag) {
        Icon(
          IconKeys.Ai.assistant, modifier = Modifier.padding(start = 4.dp, bottom = 1.dp)
        )
      }
    )
    UiText(
      text = buildThemedAnnotatedString {
        AssistantLoggedOutTitle(theme = theme, aiIconTag = aiIconTag)
      },
      inlineContent = inlineContent,
      style = TextStyleKeys.header2SemiBold,
      paragraphStyle = NoriaParagraphStyle.multiline
    )
    featuresPromo()
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
      JbaLogInButton(isLoginInProgress())
      withModifier(Modifier.height(32.dp)) {
        AssistantLoggedOutButton(theme)
      }
    }
  }
}
