package fleet.ai.frontend.api.internal

/**
 * The name may be null, but content is always present.
 */
internal data class AiStreamFunctionCall(
  val name: String?,
  val content: String
) : AiStreamData
