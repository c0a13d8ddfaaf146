/*
 * Click handler that asynchronously toggles the tab's showThreadsList flag through the plugin
 * scope.
 */
package fleet.ai.frontend.view

import com.jetbrains.rhizomedb.exists
import fleet.ai.frontend.api.internal.AiAssistantTabEntity
import fleet.kernel.plugins.PluginScope
import elnovia.ui.events.HandlerScope

internal class ChatThreadsListButtonClick(
    private val pluginScope: PluginScope,
    private val tab: AiAssistantTabEntity,
) : (HandlerScope) -> Unit {
    override fun invoke(handlerScope: HandlerScope) {
        pluginScope.changeAsync {
            // The change runs later, so it is skipped if the tab entity no longer exists.
            if (tab.exists()) {
                set(tab, AiAssistantTabEntity.showThreadsList, !tab.showThreadsList)
            }
        }
    }
}
