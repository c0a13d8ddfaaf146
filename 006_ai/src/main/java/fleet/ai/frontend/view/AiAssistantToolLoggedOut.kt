/*
 * Draws the logged-out chat state in a column; the extension function hands its column to a
 * singleton composable that ignores it.
 */
package fleet.ai.frontend.view

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import fleet.ai.frontend.auth.ChatLoggedOutState

@Composable
internal fun ColumnScope.LoggedOutColumnContent() = AiAssistantToolLoggedOut(this)

internal object AiAssistantToolLoggedOut : @Composable (ColumnScope) -> Unit {

    @Composable override fun invoke(column: ColumnScope) {
        ChatLoggedOutState()
    }
}
