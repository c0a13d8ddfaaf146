package fleet.ai.frontend

import kotlinx.serialization.Serializable

/** The HTTP errors that the test setting [TestErrorKind] can simulate, each named as the call that raises it. */
@Suppress("EnumEntryName")
@Serializable
enum class ErrorKind {
  internalServerError,
  badRequest,
  forbidden,
  notFound,
  requestTimeout,
  closedRequest,
  lengthRequired,
  preconditionFailed,
  contentTooLarge,
  unprocessableContent,
  unauthorized,
  tooManyRequests,
  unavailableForLegalReasons,
}

/** Where the test setting [TestErrorPlace] raises the simulated error. */
@Serializable
enum class ErrorPlace { NONE, CHAT, EDITOR, TERMINAL }
