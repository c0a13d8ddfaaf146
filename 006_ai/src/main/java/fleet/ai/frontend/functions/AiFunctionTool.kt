/*
 * Base for AI function tools: eval runs validate first, and only on success calls doEval, which
 * wraps doEvalSafe in catching to yield a Result; a null message from doEvalSafe then becomes a
 * failure naming the tool.
 */
package fleet.ai.frontend.functions

import ai.grazie.llm.tools.LLMFunctionTool
import ai.grazie.model.task.library.v2.chat.TasksChatMessage
import fleet.util.async.catching
import kotlinx.serialization.json.JsonObject

abstract class AiFunctionTool : LLMFunctionTool() {
  protected suspend fun doEval(values: JsonObject): Result<TasksChatMessage?> = catching {
    doEvalSafe(values)
  }

  abstract suspend fun doEvalSafe(values: JsonObject): TasksChatMessage?

  open fun schema(): JsonObject = emptySchema()

  /**
   * The default accepts every input; override it to reject a call before doEvalSafe runs.
   */
  open suspend fun validate(values: JsonObject): Result<Unit> = Result.success(Unit)

  override val parameters: JsonObject get() = schema()

  /** A call the tool's validation rejects fails with its reason; any other is run. */
  override suspend fun eval(values: JsonObject): Result<TasksChatMessage> =
    validate(values).fold({ doEval(values).mapCatching { it ?: error("'$name' gave no result") } }, { Result.failure(it) })

  override fun toString() = "AiFunctionTool($name)"
}
