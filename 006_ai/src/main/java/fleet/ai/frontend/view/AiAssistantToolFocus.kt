/*
 * Puts the given AI assistant tab into a focus data context under the chat-tab key, so code
 * reading that context can find it.
 */
package fleet.ai.frontend.view

import fleet.ai.frontend.actions.AiDataKeys
import fleet.ai.frontend.api.internal.AiAssistantTabEntity
import fleet.compose.foundation.FocusDataContext

internal class AiAssistantToolFocus(private val tab: AiAssistantTabEntity) : (FocusDataContext) -> Unit {
    override fun invoke(focusData: FocusDataContext) {
        focusData.put(AiDataKeys.aiChatTab, tab)
    }
}
