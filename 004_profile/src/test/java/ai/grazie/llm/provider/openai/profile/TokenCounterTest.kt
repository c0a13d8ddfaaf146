package ai.grazie.llm.provider.openai.profile

import ai.grazie.model.llm.chat.function.LLMFunctionCall
import ai.grazie.model.llm.chat.v5.LLMChat
import ai.grazie.model.llm.chat.v5.LLMChatAssistantMessage
import ai.grazie.model.llm.chat.v5.LLMChatFunctionMessage
import ai.grazie.model.llm.chat.v5.LLMChatSystemMessage
import ai.grazie.model.llm.chat.v5.LLMChatUserMessage
import ai.grazie.model.llm.data.stream.LLMStreamFunctionCall
import ai.grazie.model.llm.data.stream.LLMStreamMetaData
import ai.grazie.model.llm.data.stream.LLMStreamText
import ai.grazie.model.llm.parameters.LLMParameters
import ai.grazie.model.llm.parameters.putParameter
import ai.grazie.nlp.encoder.tiktoken.cl100k.TiktokenCL100KBaseEncoder
import ai.grazie.utils.attributes.Attributes
import ai.grazie.utils.mpp.RootDataLoader
import com.knuddels.jtokkit.Encodings
import com.knuddels.jtokkit.api.EncodingType
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class TokenCounterTest {
  private val cl100k = Encodings.newDefaultEncodingRegistry().getEncoding(EncodingType.CL100K_BASE)
  private val o200k = Encodings.newDefaultEncodingRegistry().getEncoding(EncodingType.O200K_BASE)
  private fun tokens(vararg texts: String) = texts.sumOf { cl100k.countTokensOrdinary(it) }

  private val system = LLMChatSystemMessage("You are a weather assistant.")
  private val user = LLMChatUserMessage("What is the weather in Paris?")
  private val call = LLMChatAssistantMessage("", LLMChatAssistantMessage.FunctionCall("get_weather", """{"city": "Paris"}"""))
  private val answer = LLMChatFunctionMessage("get_weather", "18 C, cloudy")
  private val withFunctions = Attributes.empty.putParameter(LLMParameters.functions, listOf(weather))
  private val counter = OpenAILLMTokenCounter(TiktokenCL100KBaseEncoder.load(RootDataLoader.classPath))

  @Test
  fun `context tokens of a chat with a function definition and a function call`(): Unit = runBlocking {
    val messages = tokens(system.content, "System", user.content, "User", answer.content, "Function") +
                   tokens("", "Assistant") + 1 + tokens("get_weather", """{"city": "Paris"}""") + 2
    val definitions = tokens(OpenAIFunctionFormat.formatFunctionDefinitions(listOf(weather)))
    val chat = LLMChat(system, user, call, answer)
    assertEquals(messages + 6 + definitions, counter.countContextTokens(chat, withFunctions))
    // Without a leading system message the definitions cost 9, and a named call adds 4 plus its name.
    val named = withFunctions.putParameter(LLMParameters.functionCall, LLMFunctionCall.Named("get_weather"))
    assertEquals(messages - tokens(system.content, "System") + 9 + definitions + 4 + tokens("get_weather"),
                 counter.countContextTokens(LLMChat(user, call, answer), named))
  }

  @Test
  fun `function call modes and predicted output add fixed counts`(): Unit = runBlocking {
    val chat = LLMChat(user)
    val base = counter.countContextTokens(chat, Attributes.empty)
    assertEquals(base, counter.countContextTokens(chat, Attributes.empty.putParameter(LLMParameters.functionCall, LLMFunctionCall.auto)))
    assertEquals(base + 1, counter.countContextTokens(chat, Attributes.empty.putParameter(LLMParameters.functionCall, LLMFunctionCall.none)))
    assertEquals(base + 13, counter.countContextTokens(chat, Attributes.empty.putParameter(LLMParameters.predictedOutput, "x")))
    assertEquals(base, counter.countContextTokens(chat, Attributes.empty.putParameter(LLMParameters.functions, emptyList())))
    assertFailsWith<NotImplementedError> {
      counter.countContextTokens(chat, Attributes.empty.putParameter(LLMParameters.functionCall, LLMFunctionCall.Default("required")))
    }
  }

  @Test
  fun `generation and completion tokens`(): Unit = runBlocking {
    assertEquals(tokens("Sunny and warm."), counter.countGenerationTokens(LLMStreamText("Sunny and warm.")))
    assertEquals(tokens("""{"city": "Paris"}"""), counter.countGenerationTokens(LLMStreamFunctionCall("get_weather", """{"city": "Paris"}""")))
    assertEquals(0, counter.countGenerationTokens(LLMStreamMetaData()))
    assertEquals(tokens("fun main() {"), counter.countCompletionContextTokens("fun main() {", "}", null))
  }

  @Test
  fun `the GPT-4o profile counts with o200k and its own function format`(): Unit = runBlocking {
    val gpt4o = OpenAILLMProfile.Chat.GPT4o.metadata!!.tokenCounterProvider.load(RootDataLoader.classPath)
    val expected = listOf(user.content, "User", OpenAIGPT4OFunctionFormat.formatFunctionDefinitions(listOf(weather)))
      .sumOf { o200k.countTokensOrdinary(it) } + 9
    assertEquals(expected, gpt4o.countContextTokens(LLMChat(user), withFunctions))
  }
}
