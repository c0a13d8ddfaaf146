// Stand-in for the LLM gateway client. It runs in process and asks no server: each chat request is answered from the
// request itself. When the last user message has lines `call <tool-name> <json arguments>` and the request offers
// the tool, the answer is the first call not yet made since that message; else, when the last message is a function's
// response, the answer is that response's content; otherwise the answer is the last user message's text. Answers are streamed a few words a chunk.
package ai.grazie.api.gateway.client

import ai.grazie.model.llm.chat.function.LLMFunction
import ai.grazie.model.llm.chat.function.LLMFunctionsBuilder
import ai.grazie.model.llm.chat.v5.LLMChat
import ai.grazie.model.llm.chat.v5.LLMChatAssistantMessage
import ai.grazie.model.llm.chat.v5.LLMChatFunctionMessage
import ai.grazie.model.llm.chat.v5.LLMChatMessage
import ai.grazie.model.llm.chat.v5.LLMChatUserMessage
import ai.grazie.model.llm.data.stream.LLMStreamData
import ai.grazie.model.llm.data.stream.LLMStreamFunctionCall
import ai.grazie.model.llm.data.stream.LLMStreamText
import ai.grazie.model.llm.profile.LLMProfileID
import ai.grazie.model.llm.prompt.LLMPromptID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map

class SuspendableAPIGatewayClient(val serverUrl: String, private val token: String) {
  fun llm(): LLM = LLM()

  fun tasksWithStreamData(): Tasks = Tasks()

  fun meta(): Meta = Meta()

  class Meta {
    fun qa(): ai.grazie.qa.QaClient = ai.grazie.qa.QaClient()
  }

  /** Runs tasks; the chat task is answered as a chat request is, other tasks are not known here. */
  class Tasks {
    fun execute(call: ai.grazie.model.task.exec.TaskCall): Flow<ai.grazie.model.task.data.TaskStreamData> = when (call.id.id) {
      ai.grazie.model.task.library.v2.chat.CHAT_TASK ->
        answer(ai.grazie.model.task.library.v2.chat.chatTaskMessages(call.parameters), ai.grazie.model.task.library.v2.chat.chatTaskFunctions(call.parameters))
          .map { data ->
            when (data) {
              is LLMStreamFunctionCall -> ai.grazie.model.task.data.TaskStreamFunctionCall(data.name, data.content)
              else -> ai.grazie.model.task.data.TaskStreamText((data as LLMStreamText).content)
            }
          }
      else -> throw ai.grazie.model.cloud.exceptions.HTTPStatusException.Other(404, "Unknown task ${call.id}")
    }
  }

  class LLM {
    fun v7(): V7 = V7()
  }

  class V7 {
    fun chat(request: ChatRequestBuilder.() -> Unit): Flow<LLMStreamData> {
      val builder = ChatRequestBuilder().apply(request)
      return answer(builder.chat.build().messages, builder.functionsBuilder.build())
    }
  }

  class ChatRequestBuilder {
    var prompt: LLMPromptID? = null
    var profile: LLMProfileID? = null
    var temperature: Double? = null
    internal val chat = LLMChat.Builder()
    internal val functionsBuilder = LLMFunctionsBuilder()

    fun messages(block: LLMChat.Builder.() -> Unit) = chat.block()
    fun functions(block: LLMFunctionsBuilder.() -> Unit) = functionsBuilder.block()
  }

  companion object {
    private val callLine = Regex("""^call\s+(\S+)\s+(\{.*})\s*$""")

    /** The answer to these messages, in chunks. */
    fun answer(messages: List<LLMChatMessage>, functions: List<LLMFunction>): Flow<LLMStreamData> {
      val last = messages.lastOrNull()
      val lastUser = messages.lastOrNull { it is LLMChatUserMessage }?.content.orEmpty()
      val calledAfter = messages.drop(messages.indexOfLast { it is LLMChatUserMessage } + 1)
        .count { it is LLMChatAssistantMessage && it.functionCall != null }
      // The calls of the message are made one after the other, each after the response to the one before.
      val call = lastUser.lines().mapNotNull { callLine.find(it.trim()) }.getOrNull(calledAfter)
      if (call != null && functions.any { it.name == call.groupValues[1] }) {
        val (name, arguments) = call.destructured
        // The arguments come in two pieces, as a streamed call does; only the first names the function.
        val half = arguments.length / 2
        return flow {
          emit(LLMStreamFunctionCall(name, arguments.substring(0, half)))
          emit(LLMStreamFunctionCall(null, arguments.substring(half)))
        }
      }
      if (last is LLMChatFunctionMessage) return chunks(last.content).map(::LLMStreamText).asFlow()
      return chunks(lastUser).map(::LLMStreamText).asFlow()
    }

    /** The text in pieces of a few words, whitespace kept, so that joining them gives the text. */
    fun chunks(text: String): List<String> = Regex("""(\S+\s*){1,4}|\s+""").findAll(text).map { it.value }.toList()
  }
}
