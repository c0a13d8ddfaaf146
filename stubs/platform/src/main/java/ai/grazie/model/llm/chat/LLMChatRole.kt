// Stand-in for the LLM library's chat roles.
package ai.grazie.model.llm.chat

enum class LLMChatRole { System, User, Assistant, Function }
