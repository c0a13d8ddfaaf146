package fleet.ai.frontend.api.agent.common

import ai.grazie.code.agents.AgentId
import ai.grazie.code.agents.AiAgentClient
import ai.grazie.code.agents.AiAgentState
import ai.grazie.model.llm.chat.v5.LLMChatAssistantMessage
import ai.grazie.model.llm.chat.v5.LLMChatFunctionMessage
import ai.grazie.model.llm.chat.v5.LLMChatMessage
import fleet.ai.common.Prompt
import fleet.ai.frontend.api.cloud.GrazieCloudConfiguration
import fleet.ai.frontend.api.cloud.withGrazieClient
import fleet.ai.frontend.api.internal.AiReports
import fleet.ai.frontend.api.internal.AiStreamEvent
import fleet.ai.frontend.api.internal.callLLMWithFunctions
import fleet.util.UID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.updateAndGet

/**
 * An agent that runs in this process: its [state] starts in progress on [initialState], and each update goes to the
 * callback.
 */
abstract class AiAgentLocalBase<T>(
  val agentId: AgentId,
  private val configuration: GrazieCloudConfiguration,
  val initialState: T,
  private val sessionId: UID? = null,
  private val reporter: AiReports.AiReporter? = null,
) {
  val state: MutableStateFlow<AiAgentState<T>> = MutableStateFlow(AiAgentState.InProgress(initialState, ""))

  abstract suspend fun run(history: List<LLMChatMessage>, callback: AiAgentClient.Callback<T>): AiAgentState<T>

  /** Sets the state that [f] makes of the current data, and reports it. */
  suspend fun update(callback: AiAgentClient.Callback<T>, f: (T) -> AiAgentState<T>): AiAgentState<T> =
    state.updateAndGet { f(it.data) }.also { callback.onUpdate(it) }

  /** Changes the data, keeping the kind of state, and reports it. */
  suspend fun updateData(callback: AiAgentClient.Callback<T>, f: (T) -> T): AiAgentState<T> = update(callback) { state.value.copy(f(it)) }

  /** Changes the data of [state] without reporting it. */
  fun updateData(state: MutableStateFlow<AiAgentState<T>>, f: (T) -> T): AiAgentState<T> = state.updateAndGet { it.copy(f(it.data)) }

  /** The model's answer to [prompt] after the calls of its tools, and the calls and responses as messages. */
  suspend fun requestLLM(prompt: Prompt): Result<Pair<String, List<LLMChatMessage>>> = runCatching {
    val text = StringBuilder()
    val messages = mutableListOf<LLMChatMessage>()
    withGrazieClient(configuration) { client ->
      callLLMWithFunctions(client, prompt, sessionId, reporter).collect { event ->
        when (event) {
          is AiStreamEvent.AiMessage -> text.append(event.message)
          is AiStreamEvent.AiFunctionEvent.AiFunctionCall ->
            messages += LLMChatAssistantMessage("", LLMChatAssistantMessage.FunctionCall(event.function.name, event.args.toString()))
          is AiStreamEvent.AiFunctionEvent.AiFunctionResponse -> messages += LLMChatFunctionMessage(event.function.name, event.resultOrError)
          is AiStreamEvent.AiError -> error(event.message())
          is AiStreamEvent.AiTaskCall -> Unit
        }
      }
    }
    text.toString() to messages
  }
}
