/*
 * Estimates OpenAI token usage on top of a base TokenCounter, for chat context, completion
 * prefixes and streamed output. Context cost is the base class's count(chat) plus fixed overheads
 * taken from the request parameters: function definitions, function-call mode and predicted
 * output. The function overhead depends on whether the chat opens with a system message. Both
 * adjuster lambdas passed to the base class are identity functions. The companion loader builds an
 * instance backed by the cl100k_base tiktoken encoder.
 */
package ai.grazie.llm.provider.openai.profile

import ai.grazie.model.llm.chat.LLMChatRole
import ai.grazie.model.llm.chat.function.LLMFunction
import ai.grazie.model.llm.chat.function.LLMFunctionCall
import ai.grazie.model.llm.chat.v5.LLMChat
import ai.grazie.model.llm.chat.v5.LLMChatAssistantMessage
import ai.grazie.model.llm.chat.v5.LLMChatMessage
import ai.grazie.model.llm.data.stream.LLMStreamData
import ai.grazie.model.llm.data.stream.LLMStreamFunctionCall
import ai.grazie.model.llm.data.stream.LLMStreamMetaData
import ai.grazie.model.llm.data.stream.LLMStreamText
import ai.grazie.model.llm.parameters.LLMParameters
import ai.grazie.model.llm.parameters.getParameter
import ai.grazie.model.llm.tokens.LLMTokenCounter
import ai.grazie.model.nlp.encoder.TokenCounter
import ai.grazie.nlp.encoder.tiktoken.cl100k.TiktokenCL100KBaseEncoder
import ai.grazie.utils.attributes.Attributes
import ai.grazie.utils.mpp.FromResourceProvider
import ai.grazie.utils.mpp.RootDataLoader

class OpenAILLMTokenCounter(
    counter: TokenCounter,
    private val formatFunctionDefinitions: (List<LLMFunction>) -> String = OpenAIFunctionFormat::formatFunctionDefinitions,
) : LLMTokenCounter(
    counter,
    Adjuster(
        { it },
        { it }
    )
) {
    override suspend fun countContextTokens(chat: LLMChat, parameters: Attributes): Int {
        return count(chat) + count(chat.messages.firstOrNull()?.role == LLMChatRole.System, parameters)
    }

    // Counts only parameter overhead; it returns 0 when there are no functions, no functionCall
    // and no predicted output.
    private fun count(systemFirst: Boolean, parameters: Attributes): Int {
        var tokens = 0

        parameters.getParameter(LLMParameters.functions)?.let { functions ->
            tokens += countFunctionTokens(systemFirst, functions)
        }

        // A named call costs 4 plus its name's tokens, auto costs 0 and none costs 1; any other
        // default value throws NotImplementedError.
        tokens += when (val callFunction = parameters.getParameter(LLMParameters.functionCall)) {
            null -> 0

            is LLMFunctionCall.Named -> 4 + count(callFunction.functionName)

            is LLMFunctionCall.Default -> when (callFunction) {
                LLMFunctionCall.auto -> 0
                LLMFunctionCall.none -> 1

                else -> throw NotImplementedError("Token count for default functionCall: " + callFunction.value + " is not implemented")
            }
        }

        // Adds a flat 13 whatever the predicted content's length.
        if (parameters.getParameter(LLMParameters.predictedOutput) != null) {
            tokens += 13
        }

        return tokens
    }


    // An empty list costs 0; otherwise the base is 6 with a system message first or 9 without,
    // plus the tokens of the formatted definitions text.
    private fun countFunctionTokens(systemFirst: Boolean, functions: List<LLMFunction>): Int {
        var tokens = 0
        if (functions.isNotEmpty()) {
            tokens += if (systemFirst) 6 else 9
            tokens += count(formatFunctionDefinitions(functions))
        }

        return tokens
    }

    // Metadata chunks carry no generated text, so they count as 0.
    override suspend fun countGenerationTokens(data: LLMStreamData): Int = data.run {
        when (this) {
            is LLMStreamText -> count(content)
            is LLMStreamFunctionCall -> count(content)
            is LLMStreamMetaData -> 0
        }
    }

    // Only the prefix is counted; the suffix and parameters do not affect the result.
    override suspend fun countCompletionContextTokens(prefix: String, suffix: String, parameters: Attributes?): Int = count(prefix)

    override suspend fun count(message: LLMChatMessage): Int {
        var tokens = 0

        // Message content
        tokens += count(message.content)
        // Role
        tokens += count(message.role.name)

        // Functions
        if (message is LLMChatAssistantMessage && message.functionCall != null) {
            tokens++ // dk why, just one
            tokens += count(message.functionCall!!.functionName)
            tokens += count(message.functionCall!!.content)
            tokens += 2
        }

        return tokens
    }

    companion object : FromResourceProvider<OpenAILLMTokenCounter> {
        override suspend fun load(loader: RootDataLoader): OpenAILLMTokenCounter = OpenAILLMTokenCounter(TiktokenCL100KBaseEncoder.load(loader))
    }
}
