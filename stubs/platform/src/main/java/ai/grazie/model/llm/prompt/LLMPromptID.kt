// Stand-in for the LLM gateway's prompt ids, which name a request's purpose.
package ai.grazie.model.llm.prompt

@kotlinx.serialization.Serializable
data class LLMPromptID(val id: String)
