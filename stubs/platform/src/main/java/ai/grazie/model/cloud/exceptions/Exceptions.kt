// Stand-in for the LLM gateway's HTTP errors.
package ai.grazie.model.cloud.exceptions

sealed class HTTPStatusException(val status: Int, message: String?, val description: String? = null) : Exception(message) {
  val isClientError: Boolean get() = status in 400..499
  val isServerError: Boolean get() = status in 500..599

  class BadRequest(message: String?) : HTTPStatusException(400, message)
}

inline fun requireOrBadRequest(condition: Boolean, message: () -> String) {
  if (!condition) throw HTTPStatusException.BadRequest(message())
}
