package fleet.ai.frontend

/**
 * This type is used as a storage for a messages shown to the end user in case of the corresponding error
 * */
sealed class HTTPExceptionMessages(
  val title: String,
  val description: String
) {
  data object AccessProhibited : HTTPExceptionMessages("Failed to log in to JetBrains AI.", "Try to log in again")

  /**
   * A class rather than an object because it carries the status. For example, ("Timeout", 500)
   * gives "Timeout (500). Please report an issue".
   */
  class InternalError(status: Int, message: String) : HTTPExceptionMessages("Internal error.", "$message ($status). Please report an issue")

  data object TooManyRequests : HTTPExceptionMessages("JetBrains AI is overloaded.", "Please try again later")

  @Suppress("SpellCheckingInspection")
  data object UnavailableForLegalReasons : HTTPExceptionMessages("JetBrains AI is not available in your location.", "Please refer to the [JetBrains AI Acceptable Use Policy](https://www.jetbrains.com/legal/docs/terms/jetbrains-ai/acceptable-use/)")

  /**
   * The description is empty because the title already carries the policy link.
   */
  data object UnprocessableContent : HTTPExceptionMessages("The request violates [JetBrains AI Acceptable Use Policy](https://www.jetbrains.com/legal/docs/terms/jetbrains-ai/acceptable-use/)", "")
}
