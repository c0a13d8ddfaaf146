package fleet.ai.frontend.view

import androidx.compose.foundation.layout.ColumnScope
import fleet.ai.frontend.auth.ChatLoggedOutState

internal object AiAssistantToolLoggedOut : (ColumnScope) -> Unit {

    /**
     * The logged-out state is drawn directly into the given column.
     */
    override fun invoke(column: ColumnScope) {
        column.ChatLoggedOutState()
    }
}
