/*
 * Renders a single large button in the AI button style whose click opens a fixed shop URL through
 * the window manager of the context's action context.
 */
package fleet.ai.frontend.auth

import androidx.compose.runtime.Composable

import fleet.compose.theme.ai.aiLargeButtonStyle
import fleet.compose.theme.components.Button
import fleet.frontend.actions.windowManager

import kotlin.jvm.internal.Lambda

import elnovia.ElnoviaContext
import elnovia.windowManagement.extensions.openUrl

/**
 * As an object it keeps no state, so one shared instance can be passed as content wherever it is
 * needed.
 */
internal object TrialVolumeExceededContent : Lambda<Unit>(1), @Composable (ElnoviaContext) -> Unit {
  @Composable override fun invoke(context: ElnoviaContext) {
    with(context) {
      Button(
        text = "Get JetBrains AI Pro…",
        style = aiLargeButtonStyle(),
        onClick = {
          actionContext.windowManager.openUrl("https://www.jetbrains.com/shop/buy?item=P:N:AIP")
        },
      )
    }
  }
}
