// Stand-in for the LLM gateway's HTTP errors.
package ai.grazie.model.cloud.exceptions

sealed class HTTPStatusException(val status: Int, message: String?, val description: String? = null) : Exception(message) {
  val isClientError: Boolean get() = status in 400..499
  val isServerError: Boolean get() = status in 500..599

  class BadRequest(message: String?) : HTTPStatusException(400, message)
  class Unauthorized(message: String?) : HTTPStatusException(401, message)
  class AccessProhibited(message: String?) : HTTPStatusException(403, message)
  class UnprocessableContent(message: String?) : HTTPStatusException(422, message)
  class TooManyRequests(message: String?) : HTTPStatusException(429, message)
  class UnavailableForLegalReasons(message: String?) : HTTPStatusException(451, message)

  /** Any other status. */
  class Other(status: Int, message: String?, description: String? = null) : HTTPStatusException(status, message, description)
}

inline fun requireOrBadRequest(condition: Boolean, message: () -> String) {
  if (!condition) throw HTTPStatusException.BadRequest(message())
}

fun badRequest(): Nothing = throw HTTPStatusException.BadRequest("Bad Request")
fun unauthorized(): Nothing = throw HTTPStatusException.Unauthorized("Unauthorized")
fun forbidden(): Nothing = throw HTTPStatusException.AccessProhibited("Forbidden")
fun notFound(): Nothing = throw HTTPStatusException.Other(404, "Not Found")
fun requestTimeout(): Nothing = throw HTTPStatusException.Other(408, "Request Timeout")
fun lengthRequired(): Nothing = throw HTTPStatusException.Other(411, "Length Required")
fun preconditionFailed(): Nothing = throw HTTPStatusException.Other(412, "Precondition Failed")
fun contentTooLarge(): Nothing = throw HTTPStatusException.Other(413, "Content Too Large")
fun unprocessableContent(): Nothing = throw HTTPStatusException.UnprocessableContent("Unprocessable Content")
fun tooManyRequests(): Nothing = throw HTTPStatusException.TooManyRequests("Too Many Requests")
fun unavailableForLegalReasons(): Nothing = throw HTTPStatusException.UnavailableForLegalReasons("Unavailable For Legal Reasons")
fun closedRequest(): Nothing = throw HTTPStatusException.Other(499, "Client Closed Request")
fun internalServerError(): Nothing = throw HTTPStatusException.Other(500, "Internal Server Error")
