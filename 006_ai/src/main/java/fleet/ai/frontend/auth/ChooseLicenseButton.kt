/*
 * Renders one large button in the AI button style whose click runs ChooseLicenseBuyLink.
 */
package fleet.ai.frontend.auth

import androidx.compose.runtime.Composable

import fleet.compose.theme.ai.aiButtonStyle
import fleet.compose.theme.components.largeButtonStyle
import fleet.compose.theme.components.Button

import elnovia.ElnoviaContext

object ChooseLicenseButton : @Composable (ElnoviaContext) -> Unit {
    @Composable override fun invoke(context: ElnoviaContext) {
        with(context) {
            // Only the decorations come from the large style; every other property keeps its value
            // from the AI style.
            val skin = aiButtonStyle().copy(decorations = largeButtonStyle().decorations)
            Button(text = "Get JetBrains AI Pro…", style = skin, onClick = ChooseLicenseBuyLink)
        }
    }
}
