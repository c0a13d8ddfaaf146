package fleet.ai.common

import fleet.ai.frontend.api.internal.ChatMessageChunk
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * What a chat message shows beside its content: an error, a warning or the progress of its request.
 */
@Serializable
sealed class ChatMessageMeta {
  @Serializable
  data class Error(val title: String, val description: String, val originalContent: String? = null) : ChatMessageMeta()

  @Serializable
  data class Warning(val title: String, val description: String, val originalContent: String? = null) : ChatMessageMeta()

  /**
   * [anchor] is the chunk after which the progress is drawn; [cancel] offers a Cancel button.
   */
  @Serializable
  data class InProgress(
    val progressText: String,
    val animated: Boolean = false,
    val persist: Boolean = false,
    @Transient val anchor: ChatMessageChunk? = null,
    @Transient val cancel: (suspend () -> Unit)? = null,
    val renderWithContent: Boolean = false,
  ) : ChatMessageMeta()
}
