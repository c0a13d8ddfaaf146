/*
 * Builds the thread-list column of an AI assistant tab: a header row, a search input, and a list
 * of the tab's chat threads with the most recently updated first. The search input and the list's
 * speed search share one state cell, so the text typed in the input becomes the list's filter
 * state. Each row offers its thread's name and summary as speed-search text. Selection goes to
 * ChatThreadListSelection with the current plugin scope. Each row's content is drawn by
 * ThreadItemColumn inside a cell whose border changes on the cursor row.
 */
package fleet.ai.frontend.view

import androidx.compose.runtime.Composable

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fleet.ai.frontend.api.internal.AiAssistantTabEntity
import fleet.ai.frontend.api.internal.lastUpdateTime
import fleet.ai.frontend.api.internal.threads
import fleet.compose.theme.components.itemCellColors
import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.theme
import fleet.frontend.FilesKeyboardNavigation
import fleet.frontend.FleetFrontendSettingsKeys
import fleet.frontend.localPluginScope
import fleet.frontend.icons.IconKeys
import fleet.frontend.settings.queryFrontendSettings
import elnovia.StateCell
import elnovia.model.components.TextInputData
import elnovia.state
import elnovia.ui.components.TextInput
import elnovia.ui.components.createTextInputData
import elnovia.ui.components.largeTextInputStyle
import elnovia.ui.components.textInputModel
import elnovia.ui.components.list.ListItem
import elnovia.ui.components.list.ListViewOptions
import elnovia.ui.components.list.SpeedSearchOptions
import elnovia.ui.components.list.defaultListCellModifier
import elnovia.ui.components.list.listModel
import elnovia.ui.components.list.listView

@Composable
internal fun ColumnScope.chatThreadsFilterInput(aiTab: AiAssistantTabEntity) = ChatThreadListColumn(aiTab)(this)

internal class ChatThreadListColumn(
    private val aiTab: AiAssistantTabEntity,
) : @Composable (ColumnScope) -> Unit {

    @Composable override fun invoke(column: ColumnScope) {
        with(column) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 6.dp, end = 6.dp, bottom = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
                content = { ChatThreadListHeader(this) }
            )
            Spacer(modifier = Modifier.height(12.dp))
            // Most recently updated threads first
            val allThreads = aiTab.chat.threads()
                .sortedBy { -it.lastUpdateTime() }

            // Starts as an empty query, and the same cell is given to both the text input model
            // and the speed-search options; a separate cell for each would leave the list's
            // filters unaware of typed text.
            val filtersState: StateCell<TextInputData> = state { createTextInputData("") }
            // Passed as a value with no construction; how edits are handled is up to
            // ChatThreadListInputHandler.
            val onSearchChanged = ChatThreadListInputHandler

            val model = textInputModel(
                inputFlow = filtersState,
                onInputChanged = onSearchChanged,
            )

            // Uses the same start, end and bottom padding as the header row so the two line up.
            TextInput(
                model = model,
                icon = IconKeys.search,
                modifier = Modifier
                    .padding(start = 6.dp, end = 6.dp, bottom = 2.dp),
                placeholder = "Search",
                style = largeTextInputStyle()
            )
            Spacer(modifier = Modifier.height(12.dp))

            // Read during composition, because CompositionLocal values can only be read there; the
            // selection object built below needs the scope.
            val pluginScope = localPluginScope.current
            // The line count is the full, unfiltered thread count, and rows index into the sorted
            // list. Keyboard navigation is terminal only when the files-keyboard-navigation
            // setting equals Select.
            listView(
                listModel = listModel(
                    linesCount = allThreads.size,
                    options = ListViewOptions(
                        isKeyboardNavigationTerminal = queryFrontendSettings(
                            FleetFrontendSettingsKeys.filesKeyboardNavigation
                        ) == FilesKeyboardNavigation.Select,
                        speedSearch = SpeedSearchOptions.Custom(
                            cell = state { false },
                            filtersState = filtersState,
                            isNavigationHandledOutside = false,
                            moveCursorStrategy = SpeedSearchOptions.MoveCursorStrategy.NONE,
                        ),
                        itemTopPadding = 10.dp,
                    ),
                    selection = ChatThreadListSelection(pluginScope, aiTab),
                ) { idx: Int ->
                    val thread = allThreads[idx]
                    // Rows are keyed by the thread's entity id. Their filter text joins name and
                    // summary with one space; for example, name "Refactor" and summary "Split
                    // parser" give "Refactor Split parser".
                    ListItem(
                        id = thread.eid,
                        lineKind = thread,
                        filters = "${thread.name} ${thread.summary}",
                    ) { opts ->
                        // The cursor row gets a highlighted border when selection borders are enabled
                        val colors = itemCellColors(opts)
                            .let {
                                // Both flags must hold; in every other case the colors from
                                // itemCellColors are used unchanged.
                                if (opts.selectionBorderEnabled && opts.isCursor) {
                                    // copy keeps the other cell colors and replaces only the
                                    // border with the theme's list-cursor border.
                                    it.copy(
                                        border = theme
                                            .get(ThemeKeys.listItemCursorBorder)
                                    )
                                } else {
                                    it
                                }
                            }
                        // The computed colors reach the cell through defaultListCellModifier; the
                        // row body is a new ThreadItemColumn built for this thread and these row
                        // options.
                        Column(
                            modifier = defaultListCellModifier(colors = colors)
                                .padding(vertical = 8.dp),
                            content = { ThreadItemColumn(thread, opts)(this) }
                        )
                    }
                },
                focusable = true
            )
        }
    }
}
