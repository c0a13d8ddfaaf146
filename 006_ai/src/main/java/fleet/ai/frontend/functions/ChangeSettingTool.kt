/*
 * Lets the chat model change an IDE setting by id. It reads two required string arguments, hands
 * them to changeSettingImpl and wraps its result in a FunctionResponse.
 */
package fleet.ai.frontend.functions

import ai.grazie.llm.tools.LLMToolArgument
import ai.grazie.model.task.library.v2.chat.TasksChatMessage

import kotlinx.serialization.json.JsonObject

object ChangeSettingTool : AiFunctionTool() {

  /**
   * The description embeds settingsSchema so the model sees which settings exist and which values
   * they accept.
   */
  private val settingIdArg = LLMToolArgument.string(
    name = "settingId",
    description = "Id of the setting. Available settings with possible values: \n\n${settingsSchema}"
  )

  private val newValueArg = LLMToolArgument.string(
    name = "newValue",
    description = "New value of settings."
  )

  override suspend fun doEvalSafe(values: JsonObject): TasksChatMessage {
    val settingId = required(settingIdArg, values)
    val newValue = required(newValueArg, values)
    return FunctionResponse(
      this,
      changeSettingImpl(settingId, newValue)
    )
  }

  override val name: String = "change_setting"
  override val description: String = """
    |Changes the IDE setting.
    |Changes the setting to the provided value and returns SUCCESS if it was changed successfully.
    |
    |Call this action is you want to change a setting to satisfy user request.
  """.trimMargin()

  /**
   * Whatever arguments are passed are ignored, so the schema always lists exactly settingId and
   * newValue.
   */
  override fun schema(vararg args: LLMToolArgument<*>): JsonObject = super.schema(settingIdArg, newValueArg)

}
