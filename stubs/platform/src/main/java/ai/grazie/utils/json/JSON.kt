// Stand-in for the LLM library's JSON helper over kotlinx-serialization.
package ai.grazie.utils.json

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

object JSON {
  val json = Json { ignoreUnknownKeys = true }

  fun parseJsonElement(text: String): JsonElement = json.parseToJsonElement(text)

  inline fun <reified T> string(value: T): String = json.encodeToString(value)
}
