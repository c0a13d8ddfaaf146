/*
 * Tool that builds a T from JSON arguments, or returns null.
 */
package fleet.ai.frontend.functions

import kotlinx.serialization.json.JsonObject

interface AiToolWithFactory<T> {
  fun create(values: JsonObject): T?
}
