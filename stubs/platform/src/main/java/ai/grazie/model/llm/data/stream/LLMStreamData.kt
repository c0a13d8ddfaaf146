// Stand-in for the LLM library's streamed answer pieces.
package ai.grazie.model.llm.data.stream

sealed class LLMStreamData
data class LLMStreamText(val content: String) : LLMStreamData()
data class LLMStreamFunctionCall(val name: String?, val content: String) : LLMStreamData()
data class LLMStreamMetaData(val values: Map<String, String> = emptyMap()) : LLMStreamData()
