// Stand-in for the LLM library's function definitions and calls.
package ai.grazie.model.llm.chat.function

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import ai.grazie.utils.json.JSON
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

@Serializable
data class LLMFunction(val name: String, val description: String? = null, val parameters: LLMFunctionParameters? = null)

@Serializable
data class LLMFunctionParameters(val schema: LLMFunctionSchema? = null)

/** A JSON schema kept as its text; [json] parses it. */
@Serializable(with = LLMFunctionSchema.Serializer::class)
data class LLMFunctionSchema(val content: String) {
  @Transient
  val json: JSON = JSON

  object Serializer : KSerializer<LLMFunctionSchema> {
    override val descriptor: SerialDescriptor = JsonElement.serializer().descriptor
    override fun serialize(encoder: Encoder, value: LLMFunctionSchema) =
      encoder.encodeSerializableValue(JsonElement.serializer(), Json.parseToJsonElement(value.content))
    override fun deserialize(decoder: Decoder): LLMFunctionSchema =
      LLMFunctionSchema(decoder.decodeSerializableValue(JsonElement.serializer()).toString())
  }
}

@Serializable
sealed class LLMFunctionCall {
  @Serializable
  data class Named(val functionName: String) : LLMFunctionCall()

  @Serializable
  data class Default(val value: String) : LLMFunctionCall()

  companion object {
    val auto = Default("auto")
    val none = Default("none")
  }
}

/** Collects the functions a chat request offers. */
class LLMFunctionsBuilder {
  internal val functions = mutableListOf<LLMFunction>()

  class FunctionBuilder {
    private var name = ""
    private var description: String? = null
    private var parameters: LLMFunctionParameters? = null

    fun setName(name: String) { this.name = name }
    fun setDescription(description: String?) { this.description = description }
    fun setParameters(parameters: LLMFunctionParameters?) { this.parameters = parameters }
    internal fun build() = LLMFunction(name, description, parameters)
  }

  fun function(block: FunctionBuilder.() -> Unit) {
    functions += FunctionBuilder().apply(block).build()
  }

  fun build(): List<LLMFunction> = functions.toList()
}
