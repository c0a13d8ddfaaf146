/*
 * Sends either a chat prompt or a task to the API gateway as a stream and turns the streamed
 * chunks into AiStreamEvent values for the caller. callLLMWithFunctions and callTask are the entry
 * points, and both go through callGrazie. callGrazie loops over callGrazieApi, feeding each
 * function call and its response back into the message history. It requests again after each
 * function or task call, until a round ends without one or the call limit is reached. Along the
 * way it logs and reports timing and token counts, and it turns HTTP and network failures into
 * error events.
 */
package fleet.ai.frontend.api.internal

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient
import ai.grazie.llm.provider.openai.profile.OpenAILLMTokenCounter
import ai.grazie.llm.tools.LLMFunctionTool
import ai.grazie.model.cloud.exceptions.HTTPStatusException
import ai.grazie.model.llm.chat.function.LLMFunctionsBuilder
import ai.grazie.model.llm.chat.v5.LLMChat
import ai.grazie.model.llm.data.stream.LLMStreamData
import ai.grazie.model.llm.data.stream.LLMStreamFunctionCall
import ai.grazie.model.llm.data.stream.LLMStreamText
import ai.grazie.model.llm.parameters.LLMParameters
import ai.grazie.model.llm.prompt.LLMPromptID
import ai.grazie.model.nlp.encoder.TokenCounter
import ai.grazie.model.task.data.TaskStreamData
import ai.grazie.model.task.data.TaskStreamFunctionCall
import ai.grazie.model.task.data.TaskStreamText
import ai.grazie.model.task.library.v2.chat.TasksChatFunctionResponseMessage
import ai.grazie.model.task.library.v2.chat.TasksChatMessage
import ai.grazie.model.task.library.v2.chat.TasksChatTaskMessage
import ai.grazie.utils.attributes.Attributes
import ai.grazie.utils.json.JSON

import fleet.ai.common.Prompt
import fleet.ai.common.getContextSize
import fleet.ai.common.obtainBaseTokenCounter
import fleet.ai.frontend.api.internal.AiStreamEvent.AiError
import fleet.ai.frontend.api.internal.AiStreamEvent.AiFunctionEvent.AiFunctionCall
import fleet.ai.frontend.api.internal.AiStreamEvent.AiFunctionEvent.AiFunctionResponse
import fleet.ai.frontend.api.internal.AiStreamEvent.AiMessage
import fleet.ai.frontend.api.internal.AiStreamEvent.AiTaskCall
import fleet.ai.frontend.api.internal.Either.Left
import fleet.ai.frontend.api.internal.Either.Right
import fleet.ai.frontend.auth.showAiAuthErrorDialogIfNeeded
import fleet.ai.frontend.editor.isNetworkConnectionError
import fleet.ai.frontend.reporting.AiPromptReports
import fleet.common.log
import fleet.common.logVararg
import fleet.dock.connectors.fus.FieldValue
import fleet.frontend.actions.ActionsReports
import fleet.util.UID
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

import kotlin.time.TimeSource

/**
 * Shared logger for the request summary and the per-event debug lines written below.
 */
val llmLogger: KLogger = KLoggers.logger<LLMRequests>()

internal suspend fun callLLMWithFunctions(client: SuspendableAPIGatewayClient, prompt: Prompt, sessionId: UID?, reporter: AiReports.AiReporter?): Flow<AiStreamEvent> {
  val tokenizer = obtainBaseTokenCounter()
  val tokenCounter = OpenAILLMTokenCounter(tokenizer)
  val tokensLimit = getContextSize(prompt.modelId)
  // Messages whose conversion returns null are dropped, so they are neither counted nor sent in
  // this token check.
  val chat = prompt.messages.mapNotNull { it.toLLMChatMessage() }.let {
    LLMChat(*it.toTypedArray())
  }
  // The function schemas are attached only when there are functions, so they are counted as
  // context tokens too.
  val attributes = prompt.functions.takeIf { it.isNotEmpty() }?.let { functions ->
    Attributes.empty.put(LLMParameters.functions, JSON.string(functions.map { it.llmFunction() }).let { Attributes.Value.Json(it) })
  } ?: Attributes.empty
  val requestTokens = tokenCounter.countContextTokens(chat, attributes).toInt()
  llmLogger.info {
    """
      |LLM call (${prompt.purpose}):
      |model=${prompt.modelId}
      |requestTokens=$requestTokens
      |tokensLimit=$tokensLimit
      |functions=${prompt.functions.joinToString { it.name }}
    """.trimMargin()
  }
  // The size check runs before any network call. For example, with a limit of 8192 and 9000
  // counted tokens, the caller gets a single error event and nothing is sent. A count exactly
  // equal to the limit still passes.
  if (requestTokens > tokensLimit) return flowOf(AiError.TypedError("Client error", "Too many tokens requested (max $tokensLimit, got $requestTokens)"))
  reporter?.logPromptSent(sessionId, requestTokens)
  return callGrazie(client = client, promptOrTask = Left(prompt), tokenizer = tokenizer, sessionId = sessionId, reporter = reporter)
}

/**
 * Unlike callLLMWithFunctions, no context-size check is made here. The tokenizer is used only to
 * count response tokens afterwards.
 */
internal suspend fun callTask(client: SuspendableAPIGatewayClient, task: AiTask, sessionId: UID?, reporter: AiReports.AiReporter?): Flow<AiStreamEvent> {
  val tokenizer = obtainBaseTokenCounter()
  reporter?.logTaskCalled(sessionId)
  return callGrazie(client = client, promptOrTask = Right(task), tokenizer = tokenizer, sessionId = sessionId, reporter = reporter)
}

private fun callGrazie(client: SuspendableAPIGatewayClient, promptOrTask: Either<Prompt, AiTask>, tokenizer: TokenCounter, sessionId: UID?, reporter: AiReports.AiReporter?): Flow<AiStreamEvent> {
  // These values are created once for each callGrazie call, outside the flow, so the history,
  // counters and response buffers carry over between rounds of the loop.
  val start = TimeSource.Monotonic.markNow()
  val aggregatedMessages = promptOrTask.messages.toMutableList()
  val response = StringBuilder()
  val responseText = StringBuilder()
  var countFunctionOrTaskCalls = 0
  var nextIsFunctionOrTaskCall = false
  return flow<AiStreamEvent> {
    while (true) {
      // The limit is checked at the start of each round. With a limit of 3, three calls lead to a
      // fourth round that emits the error without sending a request. With a limit of 0, the error
      // comes before any request.
      if (countFunctionOrTaskCalls >= promptOrTask.maxFunctionOrTaskCalls) {
        emit(AiError.ExceededLimitOfFunctionCalls(promptOrTask.maxFunctionOrTaskCalls))
        return@flow
      }
      // This is reset every round, so the loop ends as soon as one round produces no call.
      nextIsFunctionOrTaskCall = false
      val events = callGrazieApi(client, promptOrTask.withMessages(aggregatedMessages))
      events.collect { event ->
        if (event is AiFunctionCall) {
          aggregatedMessages.add(AiChatFunctionCallMessage(event.function.name, event.args.toString()))

          countFunctionOrTaskCalls++
          nextIsFunctionOrTaskCall = true
        }
        // The response goes to the history too, so that the model sees what the function gave.
        if (event is AiFunctionResponse) aggregatedMessages.add(AiChatFunctionResponseMessage(event.function.name, event.resultOrError))
        // Task calls count towards the limit and start another round, but unlike function calls
        // they add nothing to the history.
        if (event is AiTaskCall) {
          countFunctionOrTaskCalls++
          nextIsFunctionOrTaskCall = true
        }
        emit(event)
      }

      if (!nextIsFunctionOrTaskCall) break
    }
  }
    .onFirst {
      reporter?.logResponseStart(sessionId, start.elapsedNow().inWholeMilliseconds)
    }
    .onEach { event ->
      if (event is AiFunctionCall) {
        log(AiReports.aiFunctionCallEvent, sessionId.toString(), event.function.name)
      }
      when (event) {
        is AiFunctionCall -> llmLogger.debug { "LLM fun call:\n${event.function.name}\n${event.args}" }
        is AiFunctionResponse -> llmLogger.debug { "LLM fun response:\n${event.function.name},\nsuccess=${event.result.isSuccess}" }
        is AiTaskCall -> llmLogger.debug { "Task call: \n${event.id}" }
        is AiError -> llmLogger.debug { "LLM error:\n${event.message()}" }
        else -> Unit
      }
      // The raw toString of each event is kept for counting response tokens, while responseText
      // holds the readable form used in the report. Error events emitted by catch below bypass
      // this step.
      response.append(event)
      responseText.append(event.asString())
    }
    .catch { error ->
      if (isNetworkConnectionError(error)) {
        emit(AiError.TypedError("Network error", ""))
        return@catch
      }
      when (error) {
        is HTTPStatusException -> {
          val errorType = when {
            error.isServerError -> "Server Error"
            error.isClientError -> "Client Error"
            else -> "Unexpected Error"
          }
          // The fallback order is description, then message, then the literal "<empty>".
          val description = error.description ?: error.message ?: "<empty>"
          emit(AiError.TypedError(errorType, description, error.status))
          if (error is HTTPStatusException.Unauthorized) {
            showAiAuthErrorDialogIfNeeded()
          }
        }
        else -> throw error
      }
    }
    .onCompletion {
      val responseTokens = tokenizer.count(response.toString())
      reporter?.logResponseReceived(sessionId, responseTokens, start.elapsedNow().inWholeMilliseconds)
      llmLogger.debug { "AI service budget: ${responseTokens} response tokens" }

      // The request field uses the last message of the original input, not the history gathered
      // during the loop. It is null when that message is empty or there are no messages.
      val lastMessageContent = promptOrTask.messages.lastOrNull()?.content?.takeIf { it.isNotEmpty() }
      logVararg(AiPromptReports.chatQueryEvent,
                FieldValue(AiPromptReports.requestField, lastMessageContent),
                FieldValue(AiPromptReports.responseField, responseText.toString()),
                FieldValue(AiPromptReports.isQAServiceField, false),
                FieldValue(ActionsReports.FieldsDescriptor.durationField, start.elapsedNow().inWholeMilliseconds))
    }
}

private suspend fun callGrazieApi(client: SuspendableAPIGatewayClient, promptOrTask: Either<Prompt, AiTask>): Flow<AiStreamEvent> {
  val grazieFlow: Flow<AiStreamData?> = when (promptOrTask) {
    is Left -> {
      // The prompt ID is fixed as "chat", and the model ID is passed as the profile.
      client.llm().v7().chat {
        prompt = LLMPromptID("chat")
        profile = promptOrTask.value.modelId
        temperature = promptOrTask.value.temperature
        messages { messagesBlock(promptOrTask) }
        functions { functionsBlock(promptOrTask) }
      }
        .map(LLMStreamData::toAiStreamData)
    }
    is Right -> {
      client.tasksWithStreamData()
        .execute(promptOrTask.value.toGrazieTask())
        .map(TaskStreamData::toAiStreamData)
    }
  }

  // Function-call chunks are accumulated: the name keeps the latest one given and the argument text
  // is concatenated.
  var functionName: String? = null
  // There is only one buffer, so all function-call chunks in a round merge into a single call.
  val functionArguments = StringBuilder()
  return flow {
    grazieFlow
      .filter { it != null }
      .collect { data ->
        when (data) {
          is AiStreamText -> emit(AiMessage(data.content))
          is AiStreamFunctionCall -> {
            // Only the first piece of a streamed call names the function.
            data.name?.let { functionName = it }
            functionArguments.append(data.content)
          }
          else -> Unit
        }
      }
    // the requested function is evaluated once the whole stream with its arguments has been received
    if (functionName != null) {
      // If the model names a function that is not in the list, the flow ends with no call event.
      val aiFunction = promptOrTask.functions.firstOrNull { it.name == functionName } ?: return@flow
      // This throws if the gathered argument text is not valid JSON or not a JSON object.
      val json = Json.parseToJsonElement(functionArguments.toString()).jsonObject
      // The call is emitted before evaluation, so callGrazie records the call in the history
      // before the response.
      emit(AiFunctionCall(aiFunction, json))
      val result = aiFunction.eval(json)
      // A failed result (getOrNull is null) is still reported as a function response whose result
      // carries the failure.
      when (val message = result.getOrNull()) {
        is TasksChatFunctionResponseMessage, null -> emit(AiFunctionResponse(aiFunction, result.content()))
        is TasksChatTaskMessage -> emit(AiTaskCall(message.id, message.parameters))
        else -> error("Unexpected message type: $message")
      }
    }
  }
}

/**
 * Runs the action for the first element only, before passing it on. The flag lives in the returned
 * flow, so collecting the same flow again does not run the action again.
 */
fun <T> Flow<T>.onFirst(action: suspend (T) -> Unit): Flow<T> {
  var executed = false
  return onEach {
    if (!executed) {
      action(it)
      executed = true
    }
  }
}

/**
 * Readable form of each event for the prompt report. The when has no else branch, so adding a new
 * event type requires a case here.
 */
private fun AiStreamEvent.asString(): String {
  return when (this) {
    is AiMessage -> message
    is AiFunctionCall -> "FUNC<${function.name}>"
    is AiFunctionResponse -> "FUNC<${function.name}> = ${result}"
    is AiTaskCall -> "TASK<${id}>"
    is AiError.TypedError -> "ERROR<${message}>"
    is AiError.UnexpectedError -> "ERROR<${message}>"
    is AiError.ExceededLimitOfFunctionCalls -> "Exceeded Limit Of Function Calls"
  }
}

/**
 * Success is mapped to a string, and a failure stays a failure unchanged.
 */
private fun Result<TasksChatMessage>.content() = map { message ->
  when (message) {
    is TasksChatFunctionResponseMessage -> message.result
    is TasksChatTaskMessage -> "Task(${message.id})"
    else -> "Error"
  }
}

internal val Either<Prompt, AiTask>.messages: List<AiChatMessage>
  get() {
    return when (this) {
      is Left -> value.messages
      is Right -> value.messages
    }
  }

internal val Either<Prompt, AiTask>.functions: List<LLMFunctionTool>
  get() {
    return when (this) {
      is Left -> value.functions
      is Right -> value.functions
    }
  }

/**
 * For a prompt the limit is maxFunctionCalls, and for a task it is maxFunctionOrTaskCalls.
 */
private val Either<Prompt, AiTask>.maxFunctionOrTaskCalls: Int
  get() {
    return when (this) {
      is Left -> value.maxFunctionCalls
      is Right -> value.maxFunctionOrTaskCalls
    }
  }

/**
 * Only the messages are replaced, so each round resends the model, functions and other settings
 * with the full history gathered so far.
 */
private fun Either<Prompt, AiTask>.withMessages(newMessages: List<AiChatMessage>): Either<Prompt, AiTask> {
  return when (this) {
    is Left -> Left(value.copy(messages = newMessages))
    is Right -> Right(value.copy(messages = newMessages))
  }
}

/**
 * Any other kind of stream data maps to null, and callGrazieApi filters it out.
 */
internal fun LLMStreamData.toAiStreamData(): AiStreamData? {
  return when (this) {
    is LLMStreamText -> AiStreamText(content)
    is LLMStreamFunctionCall -> AiStreamFunctionCall(name, content)
    else -> null
  }
}

/**
 * Mirrors the LLM mapping for the task stream, where any other kind of data also maps to null.
 */
internal fun TaskStreamData.toAiStreamData(): AiStreamData? {
  return when (this) {
    is TaskStreamText -> AiStreamText(content)
    is TaskStreamFunctionCall -> AiStreamFunctionCall(name, content)
    else -> null
  }
}

/**
 * Delegates to a ChatMessagesConfigurer built from the prompt or task and applied to the chat
 * builder.
 */
private fun LLMChat.Builder.messagesBlock(promptOrTask: Either<Prompt, AiTask>) = ChatMessagesConfigurer(promptOrTask)(this)

/**
 * Delegates to a ChatFunctionsConfigurer built from the prompt or task and applied to the
 * functions builder.
 */
private fun LLMFunctionsBuilder.functionsBlock(promptOrTask: Either<Prompt, AiTask>) = ChatFunctionsConfigurer(promptOrTask)(this)
