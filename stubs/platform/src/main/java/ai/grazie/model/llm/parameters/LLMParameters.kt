// Stand-in for the LLM library's request parameters: typed keys whose values are kept as JSON.
package ai.grazie.model.llm.parameters

import ai.grazie.model.llm.chat.function.LLMFunction
import ai.grazie.model.llm.chat.function.LLMFunctionCall
import ai.grazie.utils.attributes.Attributes
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

class LLMParameter<T>(name: String, val serializer: KSerializer<T>) : Attributes.Key(name)

/** The format an answer must take. */
@Serializable
sealed class LLMResponseFormat {
  @Serializable
  data object Text : LLMResponseFormat()

  @Serializable
  data object JsonObject : LLMResponseFormat()

  @Serializable
  data class JsonSchema(val schema: kotlinx.serialization.json.JsonObject) : LLMResponseFormat()
}

object LLMParameters {
  val temperature = LLMParameter("temperature", Double.serializer())
  val topP = LLMParameter("top_p", Double.serializer())
  val seed = LLMParameter("seed", Int.serializer())
  val length = LLMParameter("length", Int.serializer())
  val dimension = LLMParameter("dimension", Int.serializer())
  val functions = LLMParameter("functions", ListSerializer(LLMFunction.serializer()))
  val functionCall = LLMParameter("function_call", LLMFunctionCall.serializer())
  val responseFormat = LLMParameter("response_format", LLMResponseFormat.serializer())
  val predictedOutput = LLMParameter("predicted_output", String.serializer())
}

object OpenAILLMParameters {
  object Chat {
    val temperature = LLMParameter("openai.chat.temperature", Double.serializer())
  }

  object Completion {
    val temperature = LLMParameter("openai.completion.temperature", Double.serializer())
  }
}

/** Options that pick another definition of a profile. */
class LLMConfigurationOption(val name: String)

object LLMConfigurationOptions {
  val reproduce = LLMConfigurationOption("reproduce")
}

fun <T> Attributes.getParameter(parameter: LLMParameter<T>): T? =
  (this[parameter] as Attributes.Value.Json?)?.let { Json.decodeFromString(parameter.serializer, it.json) }

fun <T> Attributes.putParameter(parameter: LLMParameter<T>, value: T): Attributes =
  put(parameter, Attributes.Value.Json(Json.encodeToString(parameter.serializer, value)))
