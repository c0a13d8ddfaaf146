/*
 * Holds one finished chat request for a model, with its messages and the trim records of the
 * messages that were cut to fit. It also carries optional function tools, a temperature and a cap
 * on function calls.
 */
package fleet.ai.common

import ai.grazie.llm.tools.LLMFunctionTool
import ai.grazie.model.llm.profile.LLMProfileID
import fleet.ai.frontend.api.internal.AiChatMessage
import fleet.ai.frontend.api.internal.AiChatUserMessage

data class Prompt(
    val modelId: LLMProfileID,
    val messages: List<AiChatMessage>,
    val purpose: String,
    val trimInfo: Map<AiChatMessage, PromptTrimInfo> = mapOf(),
    val functions: List<LLMFunctionTool> = emptyList(),
    val temperature: Double? = null,
    val maxFunctionCalls: Int = DEFAULT_MAX_FUNCTION_CALLS,
) {
    /**
     * This is null when there are no messages or when the last message has no trim record.
     */
    fun lastTrimInfo(): PromptTrimInfo? = messages.lastOrNull()?.let { trimInfo[it] }
    /**
     * Gives the text of the newest user message and skips the other kinds; null if there is none.
     */
    fun lastUser(): String? = messages.filterIsInstance<AiChatUserMessage>().lastOrNull()?.content

    companion object {
        const val DEFAULT_MAX_FUNCTION_CALLS: Int = 3
    }
}
