package fleet.ai.common

import fleet.api.FileAddress
import kotlinx.serialization.Serializable

/**
 * How a message added to the chat is shown to the user, which may differ from what the model gets.
 */
@Serializable
sealed class MessagePresentation {
  @Serializable
  data object Hidden : MessagePresentation()

  @Serializable
  sealed class Text : MessagePresentation() {
    abstract val content: String

    @Serializable
    data class Plain(override val content: String) : Text()

    @Serializable
    data class Markdown(override val content: String) : Text()
  }

  @Serializable
  data class CodeSnippet(val code: String, val language: String?) : MessagePresentation()

  @Serializable
  data class ExplainCommits(val shas: List<String>, val worktree: FileAddress) : MessagePresentation()
}
