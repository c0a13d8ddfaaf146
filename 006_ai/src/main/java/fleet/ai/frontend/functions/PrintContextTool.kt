/*
 * Exposes a parameterless tool named print_context whose response is the text built by
 * printContextImpl; the empty schema means the model sends no arguments and values is ignored.
 */
package fleet.ai.frontend.functions

import ai.grazie.model.task.library.v2.chat.TasksChatMessage

import kotlinx.serialization.json.JsonObject

object PrintContextTool : AiFunctionTool() {
    override val name: String
        get() = "print_context"
    override val description: String =
        """
                Print the UI context of the IDE.
                Reports visible UI elements and available contextData keys under current focus.

                Call this function if you need to estimate where you can put focus for additional contextDat
                or which actions to invoke.
            """.trimIndent()

    override fun schema(): JsonObject = emptySchema()

    override suspend fun doEvalSafe(values: JsonObject): TasksChatMessage = FunctionResponse(this, printContextImpl())
  }
