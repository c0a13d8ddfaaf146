/*
 * Picks what the AI assistant tool pane shows for one tab, checking in a fixed order: the thread
 * list first, then the logged-out message, then the main chat column. Each early return makes sure
 * only one of these views is drawn.
 */
package fleet.ai.frontend.view

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp

import fleet.ai.frontend.api.internal.AiAssistantTabEntity
import fleet.ai.frontend.settings.AiFeature

@Composable
internal fun ColumnScope.chatMainViewForTool(
    tab: AiAssistantTabEntity,
    focusRequester: FocusRequester,
) {
    // With threads on, the thread-list button is always drawn, and the list replaces everything
    // below it while showThreadsList is true.
    if (AiFeature.Chat.threads.isEnabled()) {
        ChatThreadsListButton(tab, focusRequester)

        if (tab.showThreadsList) {
            ChatThreadList(tab)
            return
        }
    }

    // The 44 dp bottom padding moves the centred logged-out content up.
    if (isLoggedOutState(tab)) {
        Column(
            Modifier.fillMaxSize()
                .padding(bottom = 44.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            LoggedOutColumnContent()
        }

        return
    }

    ChatMainColumn(tab, focusRequester)
}
