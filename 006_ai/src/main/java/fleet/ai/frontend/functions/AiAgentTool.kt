/*
 * Base for agent tools that take a JSON argument object and a context of type T and yield a new T.
 * A call runs eval, then validate, then doEval, then doEvalSafe. Subclasses must supply doEvalSafe
 * and may override validate and schema.
 */
package fleet.ai.frontend.functions

import ai.grazie.llm.tools.LLMAgentTool

import fleet.util.async.catching

import kotlinx.serialization.json.JsonObject

abstract class AiAgentTool<T : Any> : LLMAgentTool<T>() {
  /**
   * Wraps doEvalSafe in catching, so its outcome is returned as a Result.
   */
  protected suspend fun doEval(context: T, values: JsonObject): Result<T> {
    return catching {
      doEvalSafe(context, values)
    }
  }

  abstract suspend fun doEvalSafe(context: T, values: JsonObject): T

  open suspend fun validate(context: T, values: JsonObject): Result<Unit> {
    return Result.success(Unit)
  }

  open fun schema(): JsonObject {
    return emptySchema()
  }

  /**
   * Recomputed from schema() on every read, so a subclass's schema override also becomes the
   * advertised parameters.
   */
  override val parameters: JsonObject get() = schema()

  /** A call the tool's validation rejects fails with its reason; any other is run on the context. */
  override suspend fun eval(context: T, values: JsonObject): Result<T> = validate(context, values).fold({ doEval(context, values) }, { Result.failure(it) })

  override fun toString(): String {
    return "AiAgentTool($name)"
  }
}
