// Stand-in for the LLM library's tools: a function the model may call, with a JSON schema of its arguments.
package ai.grazie.llm.tools

import ai.grazie.model.llm.chat.function.LLMFunction
import ai.grazie.model.llm.chat.function.LLMFunctionParameters
import ai.grazie.model.llm.chat.function.LLMFunctionSchema
import ai.grazie.model.task.library.v2.chat.TasksChatMessage
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/** An argument of a tool: its name, description, JSON type and how its value is read from a call. */
open class LLMToolArgument<T>(
  val name: String,
  val description: String,
  internal val type: JsonObject,
  internal val isRequired: Boolean,
  private val read: (JsonElement) -> T,
) {
  /** The argument's value in a call's arguments; fails when it is missing or of another type. */
  open fun get(values: JsonObject): Result<T> = runCatching {
    val element = values[name] ?: throw IllegalArgumentException("Missing required argument '$name'")
    read(element)
  }

  /** The same argument, optional: missing or null reads as null. */
  val nullable: OptionalArgument<T & Any>
    @Suppress("UNCHECKED_CAST")
    get() = OptionalArgument(name, description, type) { read(it) as (T & Any) }

  class OptionalArgument<T : Any>(name: String, description: String, type: JsonObject, read: (JsonElement) -> T) :
    LLMToolArgument<T?>(name, description, type, false, { if (it is JsonNull) null else read(it) }) {
    override fun get(values: JsonObject): Result<T?> = values[name]?.let { super.get(values) } ?: Result.success(null)
  }

  companion object {
    private fun typed(type: String) = buildJsonObject { put("type", type) }

    fun string(name: String, description: String): LLMToolArgument<String> =
      LLMToolArgument(name, description, typed("string"), true) { (it as JsonPrimitive).also { p -> require(p.isString) { "'$name' must be a string" } }.content }

    fun boolean(name: String, description: String): LLMToolArgument<Boolean> =
      LLMToolArgument(name, description, typed("boolean"), true) { (it as JsonPrimitive).content.toBooleanStrict() }

    fun <E> enum(name: String, description: String, serializer: KSerializer<E>, values: List<E>): LLMToolArgument<E> {
      val names = values.map { Json.encodeToJsonElement(serializer, it) }
      val type = buildJsonObject { put("type", "string"); put("enum", JsonArray(names)) }
      return LLMToolArgument(name, description, type, true) { Json.decodeFromJsonElement(serializer, it) }
    }
  }
}

/** A function the model may call. */
abstract class LLMFunctionTool {
  abstract val name: String
  abstract val description: String

  /** The JSON schema of an object with these arguments. */
  open fun schema(vararg args: LLMToolArgument<*>): JsonObject = buildJsonObject {
    put("type", "object")
    putJsonObject("properties") {
      for (arg in args) put(arg.name, JsonObject(arg.type + ("description" to JsonPrimitive(arg.description))))
    }
    putJsonArray("required") { args.filter { it.isRequired }.forEach { add(JsonPrimitive(it.name)) } }
  }

  fun emptySchema(): JsonObject = schema()

  /** The schema this tool is offered with. */
  protected open val parameters: JsonObject get() = emptySchema()

  /** Runs the call with these arguments. */
  abstract suspend fun eval(values: JsonObject): Result<TasksChatMessage>

  /** The definition the model gets. */
  fun llmFunction(): LLMFunction = LLMFunction(name, description, LLMFunctionParameters(LLMFunctionSchema(parameters.toString())))
}

/** A tool of an agent: it changes the agent's context [T]. */
abstract class LLMAgentTool<T : Any> {
  abstract val name: String
  abstract val description: String

  open fun schema(vararg args: LLMToolArgument<*>): JsonObject = object : LLMFunctionTool() {
    override val name = ""
    override val description = ""
    override suspend fun eval(values: JsonObject) = throw UnsupportedOperationException()
  }.schema(*args)

  fun emptySchema(): JsonObject = schema()

  protected open val parameters: JsonObject get() = emptySchema()

  abstract suspend fun eval(context: T, values: JsonObject): Result<T>

  fun llmFunction(): LLMFunction = LLMFunction(name, description, LLMFunctionParameters(LLMFunctionSchema(parameters.toString())))
}
