package ai.grazie.llm.provider.openai.profile

import ai.grazie.model.llm.chat.function.LLMFunction
import ai.grazie.model.llm.chat.function.LLMFunctionParameters
import ai.grazie.model.llm.chat.function.LLMFunctionSchema
import kotlin.test.Test
import kotlin.test.assertEquals

internal val weather = LLMFunction(
  "get_weather", "Current weather in a city",
  LLMFunctionParameters(LLMFunctionSchema("""
    {"type": "object", "required": ["city"], "properties": {
      "city": {"type": "string", "description": "City name", "minLength": 1},
      "unit": {"type": "string", "enum": ["c", "f"], "default": "c"},
      "days": {"type": "array", "items": {"type": "integer"}},
      "where": {"type": "object", "properties": {"lat": {"type": "number"}}},
      "tag": {"anyOf": [{"type": "string"}, {"type": "null"}]}
    }}
  """.trimIndent())),
)
internal val ping = LLMFunction("ping", null, null)

class FunctionFormatTest {
  @Test
  fun `functions render as a TypeScript namespace`() {
    assertEquals("""
      namespace functions {

      // Current weather in a city
      type get_weather = (_: {
      // City name
      city: string,
      unit?: "c" | "f", // default: "c"
      days?: number[],
      where?: {
        lat?: number,
      },
      tag?: string | null,
      }) => any;

      type ping = () => any;

      } // namespace functions
    """.trimIndent(), OpenAIFunctionFormat.formatFunctionDefinitions(listOf(weather, ping)))
  }

  @Test
  fun `the GPT-4o format keeps integer types and adds constraint comments`() {
    assertEquals("""
      namespace functions {

      // Current weather in a city
      type get_weather = (_: {
      // City name
      city: string, // description: "City name", minLength: 1.0
      unit?: "c" | "f", // default: "c"
      days?: integer[],
      where?: {
        lat?: number,
      },
      tag?: string | null,
      }) => any;

      type ping = () => any;

      } // namespace functions
    """.trimIndent(), OpenAIGPT4OFunctionFormat.formatFunctionDefinitions(listOf(weather, ping)))
  }

  @Test
  fun `compositions, enums of numbers and exclusions`() {
    val schema = """{"type": "object", "properties": {
      "a": {"allOf": [{"type": "string"}, {"enum": [1, 2]}]},
      "b": {"not": {"type": "boolean"}},
      "c": {"type": "string", "pattern": "^x"}
    }}"""
    val f = LLMFunction("f", "", LLMFunctionParameters(LLMFunctionSchema(schema)))
    assertEquals("""
      namespace functions {

      type f = (_: {
      a?: (string) & (1.0 | 2.0),
      b?: Exclude<any, boolean>,
      c?: string, // pattern: /^x/
      }) => any;

      } // namespace functions
    """.trimIndent(), OpenAIGPT4OFunctionFormat.formatFunctionDefinitions(listOf(f)))
    assertEquals("""
      namespace functions {

      type f = (_: {
      a?: string & "1" | "2",
      b?: any,
      c?: string,
      }) => any;

      } // namespace functions
    """.trimIndent(), OpenAIFunctionFormat.formatFunctionDefinitions(listOf(f)))
  }
}
