package fleet.ai.frontend.api.internal

/**
 * Private to this file. The name may be null, but content is always present.
 */
private data class AiStreamFunctionCall(
  val name: String?,
  val content: String
) : AiStreamData
