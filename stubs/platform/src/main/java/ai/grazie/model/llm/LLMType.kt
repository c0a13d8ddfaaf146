// Stand-in for the LLM library's model providers.
package ai.grazie.model.llm

enum class LLMType { OpenAI }
